/*
 * Tests the settings screen's list of four switch rows, whose values live in PreferenceStore.
 * switches reads each laid-out row's switch in order. tapRow clicks a row and lays the list out
 * again so the rows show the stored values before the next read. The tests check that taps flip
 * switches and persist into a new activity. They also check that turning on external subtitles
 * turns embedded ones off, and that a recycled row view is bound to its new position.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Reads only rows the list has laid out as children, so the list must already be measured and
     * laid out; the child index equals the adapter position only while the list is unscrolled.
     */
    static List<Boolean> switches(ListView list) {
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            states.add(((SwitchCompat) list.getChildAt(i).findViewById(R.id.checkBox1)).isChecked());
        }
        return states;
    }

    static void tapRow(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Measuring and laying out again rebuilds the child rows, so switches reads the states
        // after the click instead of the views from before it.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void eachRowFlipsItsSwitchAndTheStatesSurviveReopening() {
        ActivityController<FLOATVP_SettingActivity> first = Robolectric.buildActivity(FLOATVP_SettingActivity.class).setup();
        ListView list = first.get().findViewById(R.id.listView1);
        // A fresh preference store starts with every switch off.
        assertEquals(List.of(false, false, false, false), switches(list));
        for (int row = 0; row < 4; row++) {
            tapRow(list, row);
        }
        assertEquals(List.of(true, true, true, true), switches(list));
        // Tapping row 1 a second time turns it back off, giving the mixed pattern checked after
        // reopening.
        tapRow(list, 1);
        first.pause().stop().destroy();

        // Clearing the static instance makes the next getInstance build a new store, so the
        // reopened screen cannot read the old in-memory object.
        PreferenceStore.instance = null;
        ListView reopened = Robolectric.setupActivity(FLOATVP_SettingActivity.class).findViewById(R.id.listView1);
        assertEquals(List.of(true, false, true, true), switches(reopened));
    }

    @Test
    public void turningExternalSubtitlesOnTurnsEmbeddedOff() {
        PreferenceStore settings = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setEmbeddedSubtitleEnabled(true);
        ListView list = Robolectric.setupActivity(FLOATVP_SettingActivity.class).findViewById(R.id.listView1);
        // Row 2 is the external subtitle row, as the recycled-row test's title shows; tapping it
        // while embedded subtitles are on must leave only external on.
        tapRow(list, 2);
        assertTrue(settings.isExternalSubtitleEnabled());
        assertFalse(settings.isEmbeddedSubtitleEnabled());
    }

    @Test
    public void aRecycledRowShowsTheTitleAndSwitchOfItsNewPosition() {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setExternalSubtitleEnabled(true);
        FLOATVP_SettingActivity screen = Robolectric.setupActivity(FLOATVP_SettingActivity.class);
        ListView list = screen.findViewById(R.id.listView1);
        // Rows are built through the adapter directly; the view made for position 0 is passed back
        // as convertView for position 2, as a ListView does when recycling.
        View firstRow = screen.adapter.getView(0, null, list);
        screen.adapter.getView(1, null, list);
        View reused = screen.adapter.getView(2, firstRow, list);
        assertEquals("Show External Subtitle", ((TextView) reused.findViewById(R.id.code)).getText().toString());
        // External subtitles were turned on before the screen opened, so the reused row must show
        // that switch checked instead of row 0's off state.
        assertTrue(((SwitchCompat) reused.findViewById(R.id.checkBox1)).isChecked());
    }
}
