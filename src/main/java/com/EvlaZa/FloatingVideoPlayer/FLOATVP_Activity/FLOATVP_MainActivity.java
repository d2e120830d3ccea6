/*
 * Runs the app's start screen. On API 23+ onCreate asks at runtime for storage and phone-state
 * access. When AdHelper reports ads enabled it loads a rotating banner and an interstitial through
 * AdConfig; otherwise it shows a local banner. Five images blink. The start button goes through an
 * overlay-permission check to FLOATVP_BucketActivity, and the settings button opens
 * FLOATVP_SettingActivity. When online, both screens start from AdConfig's interstitial-closed
 * callback. A denied permission leads to a rationale dialog that opens the app's details settings
 * or closes the activity. While resumed, a handler reloads the banner every 15 seconds.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_BucketActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting.FLOATVP_SettingActivity;
import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.Random;

import unnamed.AdConfig;
import unnamed.AdHelper;
import unnamed.AppInitializer;
import unnamed.BaseActivity;
import unnamed.PreferenceStore;

@SuppressLint({"MissingPermission", "WrongConstant"})
public class FLOATVP_MainActivity extends BaseActivity {
    public ImageView startButton;
    public ImageView settingsButton;
    public ImageView animatedImage1;
    public ImageView animatedImage2;
    public ImageView animatedImage3,animatedImage4,animatedImage5;
    // Request code for the system overlay settings screen; onActivityResult matches it to check
    // the overlay permission again.
    public int overlayRequestCode = 101;


    // Shared by the runtime permission request in onCreate and the app details settings launch;
    // onRequestPermissionsResult acts on it.
    public int storageRequestCode = 102;
    // Assigned in onResume only when ads are enabled; onPause removes it from handler.
    public Runnable bannerTask;
    // Bound to the main thread's Looper because the activity is constructed there, so banner
    // reloads run on the UI thread.
    public Handler handler = new Handler();
    public int refreshInterval = 15000;
    public int bannerIndex;

    // Runs after a denial. shouldShowRequestPermissionRationale is true when the user denied
    // before without choosing not to be asked again, so a dialog explains the need. Storage is
    // checked before phone state. When neither qualifies, a toast is shown and the activity
    // closes.
    @SuppressLint({"NewApi"})
    public final void checkPermissionRationale() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showStoragePermissionDialog(this, "Permission needed", getString(R.string.Write_storage_permission_dialog_message));
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            showStoragePermissionDialog(this, "Permission needed", getString(R.string.read_phone_state_permission_dialog_message));
        } else {
            Toast.makeText(this, "Permission needed to use App", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Settings.canDrawOverlays exists only from API 23, so older versions skip the check and open
    // the bucket at once.
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // openBucket(true) puts "fullscreenmode" = false in the intent, since openBucket
            // inverts its argument.
            openBucket(true);
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog(this, "Permission needed", getString(R.string.System_permission_dialog_message));
        } else {
            openBucket(true);
        }
    }

    public void openSettings() {
        try {
            if (isNetworkAvailable()) {
                AdConfig.getInstance(FLOATVP_MainActivity.this).showInterstitial(FLOATVP_MainActivity.this, findViewById(R.id.interstial_container), new AdConfig.AdClosedListener() {
                    @Override
                    public void onAdClosed() {
                        startActivity(new Intent(FLOATVP_MainActivity.this, FLOATVP_SettingActivity.class));
                    }
                }, "", AdConfig.defaultFlag);
            } else {
                startActivity(new Intent(FLOATVP_MainActivity.this, FLOATVP_SettingActivity.class));
            }
        } catch (Exception e) {
            Log.e("#1catchh", "" + e.getMessage());
            if (getSharedPreferences("Showtoast", MODE_PRIVATE).getString("id", "").equals("1")) {
                Toast.makeText(getApplicationContext(), "Click Catch=" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    // Both branches store the inverse of the argument as the "fullscreenmode" extra. Each caller
    // in this class passes true, so FLOATVP_BucketActivity receives false. The argument is final
    // so the anonymous close listener can capture it.
    public final void openBucket(final boolean fullscreenMode) {
        try {
            if (isNetworkAvailable()) {
                // Online, the bucket starts only from onAdClosed; offline it starts at once with
                // the same extra. Exceptions are logged and toasted only when the Showtoast
                // preference holds id "1".
                AdConfig.getInstance(FLOATVP_MainActivity.this).showInterstitial(FLOATVP_MainActivity.this, findViewById(R.id.interstial_container), new AdConfig.AdClosedListener() {
                    @Override
                    public void onAdClosed() {
                        Intent intent2 = new Intent(FLOATVP_MainActivity.this, FLOATVP_BucketActivity.class);
                        intent2.putExtra("fullscreenmode", !fullscreenMode);
                        startActivity(intent2);
                    }
                }, "", AdConfig.defaultFlag);
            } else {
                Intent intent = new Intent(this, FLOATVP_BucketActivity.class);
                intent.putExtra("fullscreenmode", !fullscreenMode);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("#1catchh", "" + e.getMessage());
            if (getSharedPreferences("Showtoast", MODE_PRIVATE).getString("id", "").equals("1")) {
                Toast.makeText(getApplicationContext(), "Click Catch=" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openOverlaySettings() {
        // Does nothing below API 23 or when the overlay permission is already held. Otherwise it
        // opens the overlay settings screen for this package, and its result returns through
        // onActivityResult under overlayRequestCode. If no screen handles that action, the
        // ActivityNotFoundException is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), this.overlayRequestCode);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void openAppDetailsSettings() {
        // Opens on API 23+, where storage and phone access are granted at runtime. Its result
        // comes back with storageRequestCode, which onActivityResult does not handle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, this.storageRequestCode);
        }
    }

    public void showOverlayPermissionDialog(Activity context, String title, CharSequence message) {
        // The positive button is CANCEL and only dismisses, leaving the user on this screen; the
        // negative button is SETTINGS and opens the overlay settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FLOATVP_MainActivity.this.openOverlaySettings();
            }
        });

        // Not cancelable, so the dialog can only be closed with one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }


    // Cancel dismisses the dialog and finishes the activity, so refusing the rationale leaves this
    // screen. Give Permission opens the app details page, and the dialog is likewise not
    // cancelable.
    public void showStoragePermissionDialog(final Activity context, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);

        if (title != null) builder.setTitle(title);

        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.setNegativeButton("Give Permission", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openAppDetailsSettings();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Decides by reading canDrawOverlays again, not by resultCode; a granted permission leads
        // straight into openBucket(true), and a refusal only shows a toast.
        if (requestCode == this.overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Permission not granted", Toast.LENGTH_LONG).show();
            } else {
                openBucket(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.floatvp_activity_main_new);
        // The answer arrives in onRequestPermissionsResult under storageRequestCode. Below API 23
        // these permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, storageRequestCode);
        }
        // The catch block is empty, so any ad failure is dropped silently and the rest of onCreate
        // still runs.
        try {
            boolean adsEnable = AdHelper.isAdEnabled(this);
            if (adsEnable) {


                // Sends the first entry of every primary and secondary array; bannerTask repeats
                // the call with only the final argument replaced by a randomly chosen secondary
                // refresh id.
                AdConfig.getInstance(this).loadBannerWithRotation(findViewById(R.id.banner_container),
                        AdConfig.primaryBannerIds[0],
                        AdConfig.primaryBannerKeys[0],
                        AdConfig.primaryNativeIds[0],
                        AdConfig.primaryNativeKeys[0],
                        AdConfig.primaryInterstitialIds[0],
                        AdConfig.primaryInterstitialKeys[0],
                        AdConfig.placement,
                        AdConfig.secondaryFlag,
                        AdConfig.enabledFlag,
                        AdConfig.primaryRewardIds[0],
                        AdConfig.primaryRefreshIds[0],
                        AdConfig.secondaryBannerIds[0],
                        AdConfig.secondaryBannerKeys[0],
                        AdConfig.secondaryNativeIds[0],
                        AdConfig.secondaryNativeKeys[0],
                        AdConfig.secondaryRefreshIds[0]);

                AdConfig.getInstance(this).loadInterstitial(this, findViewById(R.id.interstial_container), "");
            } else {
                AdHelper.showLocalBanner(this, findViewById(R.id.banner_container));
            }
        } catch (Exception e) {
        }
        AppInitializer.initialize();

        settingsButton = findViewById(R.id.button_settings);
        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FLOATVP_MainActivity.this.requestOverlayPermission();
            }
        });
        // Set up after the click listeners are attached. Clicks can only arrive once onCreate has
        // returned, so PreferenceStore is initialised before any handler runs.
        PreferenceStore.init(this);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FLOATVP_MainActivity.this.openSettings();
            }
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this activity; it does not go through the interstitial.
                finish();
            }
        });

        animatedImage1 = findViewById(R.id.img1);
        animatedImage2 = findViewById(R.id.img2);
        animatedImage3 = findViewById(R.id.img3);
        animatedImage4 = findViewById(R.id.img4);
        animatedImage5 = findViewById(R.id.img5);


        // Each image gets its own AlphaAnimation with identical settings. It fades from 0 to 1 in
        // 700 ms after a 20 ms start offset, then reverses and repeats forever, so one fade in and
        // out takes 1400 ms.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(700); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        animatedImage1.startAnimation(anim);

        Animation anim1 = new AlphaAnimation(0.0f, 1.0f);
        anim1.setDuration(700); //You can manage the blinking time with this parameter
        anim1.setStartOffset(20);
        anim1.setRepeatMode(Animation.REVERSE);
        anim1.setRepeatCount(Animation.INFINITE);
        animatedImage2.startAnimation(anim1);

        Animation anim2 = new AlphaAnimation(0.0f, 1.0f);
        anim2.setDuration(700); //You can manage the blinking time with this parameter
        anim2.setStartOffset(20);
        anim2.setRepeatMode(Animation.REVERSE);
        anim2.setRepeatCount(Animation.INFINITE);
        animatedImage3.startAnimation(anim2);

        Animation anim3 = new AlphaAnimation(0.0f, 1.0f);
        anim3.setDuration(700); //You can manage the blinking time with this parameter
        anim3.setStartOffset(20);
        anim3.setRepeatMode(Animation.REVERSE);
        anim3.setRepeatCount(Animation.INFINITE);
        animatedImage4.startAnimation(anim3);

        Animation anim4 = new AlphaAnimation(0.0f, 1.0f);
        anim4.setDuration(700); //You can manage the blinking time with this parameter
        anim4.setStartOffset(20);
        anim4.setRepeatMode(Animation.REVERSE);
        anim4.setRepeatCount(Animation.INFINITE);
        animatedImage5.startAnimation(anim4);

    }

    @Override
    public void onPause() {
        try {
            // Cancels the pending banner reload while paused; onResume posts a fresh task.
            handler.removeCallbacks(bannerTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follows the order of the requested array: index 0 is WRITE_EXTERNAL_STORAGE
        // and index 1 is READ_PHONE_STATE. A denial of either sends the flow to
        // checkPermissionRationale. With one result only storage is judged. An empty array, as
        // delivered when the request is interrupted, does nothing.
        if (requestCode == storageRequestCode) {
            if (grantResults.length > 1) {
                boolean allowPhoneState, allowStorage;
                allowPhoneState = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                allowStorage = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (!(allowPhoneState && allowStorage)) checkPermissionRationale();
            } else if (grantResults.length > 0) {
                boolean allowStorage;
                allowStorage = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (!allowStorage) checkPermissionRationale();
            }
        }
    }

    @Override
    public void onResume() {
        try {
            boolean adsEnable = AdHelper.isAdEnabled(this);

            if (adsEnable) {

                // Rebuilt on each resume. Each run reloads the banner and reposts itself, so
                // reloads repeat every refreshInterval ms until onPause removes the task.
                bannerTask = new Runnable() {
                    @Override
                    public void run() {
                        Random rand = new Random();
                        // nextInt(n) returns 0 to n−1, so n = 4 gives 0 to 3, and refreshIds must
                        // not be empty. The index picks the secondary refresh id passed below.
                        bannerIndex = rand.nextInt(AdConfig.refreshIds.length);
                        AdConfig.getInstance(FLOATVP_MainActivity.this).loadBannerWithRotation(
                                findViewById(R.id.banner_container),
                                AdConfig.primaryBannerIds[0],
                                AdConfig.primaryBannerKeys[0],
                                AdConfig.primaryNativeIds[0],
                                AdConfig.primaryNativeKeys[0],
                                AdConfig.primaryInterstitialIds[0],
                                AdConfig.primaryInterstitialKeys[0],
                                AdConfig.placement,
                                AdConfig.secondaryFlag,
                                AdConfig.enabledFlag,
                                AdConfig.primaryRewardIds[0],
                                AdConfig.primaryRefreshIds[0],
                                AdConfig.secondaryBannerIds[0],
                                AdConfig.secondaryBannerKeys[0],
                                AdConfig.secondaryNativeIds[0],
                                AdConfig.secondaryNativeKeys[0],
                                AdConfig.secondaryRefreshIds[bannerIndex]);

                        handler.postDelayed(bannerTask, refreshInterval);
                    }
                };

                // The first reload comes 15 seconds after resume; the load in onCreate covers the
                // start.
                handler.postDelayed(bannerTask, refreshInterval);
            }

        } catch (Exception e) {
        }
        super.onResume();
    }
}
