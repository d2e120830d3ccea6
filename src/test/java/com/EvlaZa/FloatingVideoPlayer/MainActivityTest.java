package com.EvlaZa.FloatingVideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting.FLOATVP_SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsStartAndSettingsAndSettingsOpensSettingsScreen() {
        FLOATVP_MainActivity activity = Robolectric.setupActivity(FLOATVP_MainActivity.class);
        assertNotNull(activity.findViewById(R.id.btn_start));
        activity.findViewById(R.id.button_settings).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FLOATVP_SettingActivity.class.getName(), next.getComponent().getClassName());
    }
}
