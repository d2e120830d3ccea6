/*
 * Lists the device's video folders, one row per folder, and opens the search screen from a button.
 * onCreate asks for storage read access and fills bucketList from the media store once access is
 * granted, either at once or later in onRequestPermissionsResult. The same list object backs
 * BucketAdapter, so rows appear when the adapter is created or next notified. A banner is loaded
 * on create. While the screen is resumed, a self-reposting Runnable reloads it every
 * bannerIntervalMs with a random rotating unit id, until onPause removes it.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import unnamed.AdConfig;
import unnamed.AdHelper;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.BucketAdapter;
import unnamed.BucketModel;
import androidx.core.content.PermissionChecker;
import unnamed.PreferenceStore;

public class FLOATVP_BucketActivity extends BaseActivity {
    /**
     * Column order matters: loadBuckets reads index 0 as the folder name and index 1 as the file
     * path.
     */
    public final String[ ] projection = {
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA
    };

    /**
     * Holds BucketModel rows and is shared by reference with the adapter; in this class only
     * loadBuckets adds to it.
     */
    public ArrayList<Object> bucketList = new ArrayList<> ();
    public boolean isFullScreen;
    public ImageView searchImage;
    public BucketAdapter adapter;
    public RecyclerView recyclerView;
    // Banner ads
    public Handler handler = new Handler ();
    public int bannerIntervalMs = 15000;
    /**
     * Kept in a field so onPause can remove the pending post; it stays null until onResume
     * schedules one.
     */
    public Runnable bannerRunnable;
    /**
     * Random index into AdConfig.rotatingUnitIds, drawn from 0 to rotatingNetworks.length - 1.
     */
    public int bannerIndex;

    // Collects one entry per video folder, newest first, skipping missing files
    public void loadBuckets () {
        // Rows are sorted by DATE_ADDED ascending, so walking back from the last row gives newest
        // first, and the first file seen for a folder is the one stored with it. Example: a folder
        // with videos added at times 100 and 200 gets the path of the one added at 200.
        Cursor cursor = getContentResolver ().query (
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.DATE_ADDED
        );

        HashSet <String> buckets = new HashSet <> ();
        if (cursor != null && cursor.moveToLast ()) {
            do {
                // Ends the scan early when the current thread has been interrupted;
                // Thread.interrupted clears that flag as it reads it.
                if (Thread.interrupted ()) return;

                String bucket = cursor.getString (cursor.getColumnIndex (projection [0]));
                String videoPath = cursor.getString (cursor.getColumnIndex (projection [1]));

                // Rows with no path, or whose file no longer exists, are skipped, so a folder
                // whose videos are all gone is not listed.
                if (videoPath == null) continue;
                if (!new File (videoPath).exists ()) continue;
                // Folders are told apart by display name only, so two folders with the same name
                // in different places share one row.
                if (buckets.contains (bucket)) continue;

                buckets.add (bucket);
                // Appends without clearing bucketList, so a second call would list every folder
                // twice.
                bucketList.add (new BucketModel (bucket, videoPath, false));
            } while (cursor.moveToPrevious ());

            cursor.close ();
        } else if (cursor != null) cursor.close ();
    }

    public final void initViews () {
        searchImage = findViewById (R.id.img_search);
        recyclerView = findViewById (R.id.rv_bucket);

        searchImage.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // Set before the search screen starts; that screen's onCreate and this one's set
                // it back to false.
                AppState.isSearchOpened = true;
                startActivity (new Intent (FLOATVP_BucketActivity.this, FLOATVP_SearchVideoActivity.class));
            }
        });
    }

    public void setupRecyclerView () {
        // The adapter shares bucketList itself, so rows added later only appear after
        // notifyDataSetChanged, which onResume calls.
        adapter = new BucketAdapter (this, bucketList);
        recyclerView.setLayoutManager (new LinearLayoutManager (this));
        recyclerView.addItemDecoration (new DividerItemDecoration (this, DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator (new DefaultItemAnimator ());
        recyclerView.setAdapter (adapter);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PreferenceStore.init (this);
        setContentView (R.layout.floatvp_activity_bucket);

        // Any exception from showing the banner is swallowed so the rest of onCreate still runs.
        try {
            // Banner ads
            if (AdHelper.canShowAds (this))
            {
                // Uses element 0 of every AdConfig array, so each needs at least one entry;
                // otherwise the index error is caught below and the banner step is skipped.
                AdConfig.getInstance (this)
                        .loadBanner (
                                findViewById (R.id.banner_container),
                                AdConfig.bannerNetworks [0],
                                AdConfig.bannerUnitIds [0],
                                AdConfig.bannerSizes [0],
                                AdConfig.bannerPositions [0],
                                AdConfig.backupNetworks [0],
                                AdConfig.backupUnitIds [0],
                                AdConfig.bannerMode,
                                AdConfig.backupMode,
                                AdConfig.houseAdMode,
                                AdConfig.houseAdImages [0],
                                AdConfig.houseAdLinks [0],
                                AdConfig.houseAdTitles [0],
                                AdConfig.houseAdIcons [0],
                                AdConfig.houseAdDescriptions [0],
                                AdConfig.houseAdPackages [0],
                                AdConfig.rotatingUnitIds [0]
                        );
            }else {
                AdHelper.showFallbackBanner(this,findViewById (R.id.banner_container));
            }
        } catch (Exception e) {
        }

        // Asks for access only if it is missing; the answer arrives later, so the check below
        // decides whether folders can load now.
        requestStoragePermission ();
        // Without read access the folders load once it is granted, in onRequestPermissionsResult.
        if (PermissionChecker.checkSelfPermission (this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) loadBuckets ();
        initViews ();
        // Runs after loadBuckets, so when access was already granted the adapter starts with the
        // full list.
        setupRecyclerView ();
        AppState.isSearchOpened = false;
        // Defaults to false when the starter did not pass the fullscreenmode extra.
        isFullScreen = getIntent ().getBooleanExtra ("fullscreenmode", false);
        Log.e ("BucketActivity", "onCreate: isFullScreen==" + isFullScreen);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Stops the banner rotation while the screen is not in front; the try keeps a failure here
     * from interrupting the pause.
     */
    @Override public void onPause () {
        try { handler.removeCallbacks (bannerRunnable); } catch (Exception e) { e.printStackTrace (); }
        super.onPause ();
    }

    @Override
    public void onResume () {
        try {
            if (AdHelper.canShowAds (this)) {
                // Rotates the banner periodically
                handler.postDelayed (bannerRunnable = new Runnable () {
                    public void run () {
                        Random random = new Random ();
                        // nextInt(n) returns 0 to n - 1. With three rotating networks the index is
                        // 0, 1 or 2, so rotatingUnitIds must be at least as long.
                        bannerIndex = random.nextInt (AdConfig.rotatingNetworks.length);

                        AdConfig.getInstance (FLOATVP_BucketActivity.this)
                                .loadBanner (
                                        findViewById (R.id.banner_container),
                                        AdConfig.bannerNetworks [0],
                                        AdConfig.bannerUnitIds [0],
                                        AdConfig.bannerSizes [0],
                                        AdConfig.bannerPositions [0],
                                        AdConfig.backupNetworks [0],
                                        AdConfig.backupUnitIds [0],
                                        AdConfig.bannerMode,
                                        AdConfig.backupMode,
                                        AdConfig.houseAdMode,
                                        AdConfig.houseAdImages [0],
                                        AdConfig.houseAdLinks [0],
                                        AdConfig.houseAdTitles [0],
                                        AdConfig.houseAdIcons [0],
                                        AdConfig.houseAdDescriptions [0],
                                        AdConfig.houseAdPackages [0],
                                        AdConfig.rotatingUnitIds [bannerIndex]
                                );

                        // Reposts this same object, which is what onPause removes by reference.
                        handler.postDelayed (bannerRunnable, bannerIntervalMs);
                    }
                }, bannerIntervalMs);
            }
        } catch (Exception e) {
        }

        super.onResume ();
        // Redraws from bucketList each time the screen returns to the front, picking up rows
        // appended after the adapter was built.
        if (adapter != null) adapter.notifyDataSetChanged ();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults) {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        // Request code 1 matches the one sent by requestStoragePermission; a denial or an empty
        // result leaves the list empty.
        if (requestCode == 1 && grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED) {
            loadBuckets ();
            // The adapter already exists here, so it must be told about the new rows.
            adapter.notifyDataSetChanged ();
        }
    }

    public final void requestStoragePermission () {
        int hasReadPermission = PermissionChecker.checkSelfPermission (this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, no request is made at all, and the
            // list stays empty until access is granted some other way.
            if (!ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String [] permissionNeeded = {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions (this, permissionNeeded, 1);
            }
        }
    }
}
