/*
 * Drives the home screen under Robolectric by clicking its views and feeding it permission
 * results, then checks which screen it starts next or that it is finishing. Dialog buttons are
 * clicked on the latest AlertDialog shown, and the main looper is idled afterwards so the work the
 * click posts has run before the checks. The overlay permission is set through ShadowSettings, and
 * one test flips it between steps to play the user granting it in system settings.
 */
package com.EvlaZa.FloatingVideoPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_BucketActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting.FLOATVP_SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Takes a started intent off the shadow activity's record so the same start is not counted
     * twice; if nothing was started, getNextStartedActivity gives null and this throws a
     * NullPointerException.
     */
    static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsOpensTheSettingsScreenAndBackCloses() {
        FLOATVP_MainActivity home = Robolectric.setupActivity(FLOATVP_MainActivity.class);
        home.findViewById(R.id.button_settings).performClick();
        assertEquals(FLOATVP_SettingActivity.class.getName(), nextScreen(home));
        // Robolectric does not switch screens on startActivity, so the back arrow clicked here is
        // on the home layout itself, and finishing is checked through isFinishing.
        home.findViewById(R.id.img_back).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void startWithOverlayPermissionOpensTheFolderList() {
        // With overlay drawing allowed, Start goes straight to the folder list without any dialog.
        ShadowSettings.setCanDrawOverlays(true);
        FLOATVP_MainActivity home = Robolectric.setupActivity(FLOATVP_MainActivity.class);
        home.findViewById(R.id.btn_start).performClick();
        assertEquals(FLOATVP_BucketActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void startWithoutPermissionGoesThroughOverlaySettingsThenOpensTheFolderList() {
        ShadowSettings.setCanDrawOverlays(false);
        FLOATVP_MainActivity home = Robolectric.setupActivity(FLOATVP_MainActivity.class);
        home.findViewById(R.id.btn_start).performClick();
        // Without the permission, Start shows an AlertDialog first; here its negative button is
        // the one that leads on to the system overlay settings, which are opened for a result.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());

        // Granting the permission before delivering the result plays the user allowing it in
        // settings; the activity's result handler then starts the folder list.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(FLOATVP_BucketActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void startAsksForStorageAndPhoneStateAndARefusedStorageDialogCancelCloses() {
        // Building the activity alone, before any click, requests storage write and phone state
        // together, in that order, under storageRequestCode.
        FLOATVP_MainActivity home = Robolectric.setupActivity(FLOATVP_MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(asked, request.requestedPermissions);
        assertEquals(home.storageRequestCode, request.requestCode);

        // Only the storage entry is denied, and with a rationale wanted for it the activity shows
        // the storage message dialog.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        home.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.Write_storage_permission_dialog_message), shadowOf(dialog).getMessage());
        // In this dialog the positive button closes the activity, while the negative one opens the
        // app details settings, as the last test shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void giveStoragePermissionOpensTheAppDetailsEvenWithOverlayAccess() {
        // Overlay access is granted to show that the storage dialog's negative button opens the
        // app details screen regardless of it.
        ShadowSettings.setCanDrawOverlays(true);
        FLOATVP_MainActivity home = Robolectric.setupActivity(FLOATVP_MainActivity.class);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        home.onRequestPermissionsResult(home.storageRequestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }
}
