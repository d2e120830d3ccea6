/*
 * Lists the videos of one folder, named by the bucketName intent extra, newest first, and opens
 * the search screen from a button. onCreate reads the extras, then runs loadVideos to fill
 * videoList with FLOATVP_ItemEntryNew rows, then builds VideoAdapter over that same list. Banner
 * ads follow the folder screen's pattern: one load on create, then a self-reposting Runnable on
 * resume that reloads with a random rotating unit id until onPause removes it.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.ArrayList;
import java.util.Random;

import unnamed.AdConfig;
import unnamed.AdHelper;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.PreferenceStore;
import unnamed.VideoAdapter;

public class FLOATVP_VideoActivity extends BaseActivity {


    public RecyclerView recyclerView;
    public VideoAdapter adapter;

    /**
     * Set from the intent in onCreate and matched exactly against each video's
     * BUCKET_DISPLAY_NAME.
     */
    public String bucketName;
    /**
     * Typed as Object but holds FLOATVP_ItemEntryNew rows, each with selected false; the adapter
     * shares this list object.
     */
    public ArrayList <Object> videoList = new ArrayList<> ();
    public boolean isFullScreen;

    /**
     * loadVideos looks these up by name through getColumnIndex: display name, file path, duration
     * and size.
     */
    public final String[] projection = {
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE
    };

    // Banner ads
    public Handler handler = new Handler();
    public int bannerIntervalMs = 15000;
    /**
     * Held so onPause can remove the pending post; null until onResume schedules it.
     */
    public Runnable bannerRunnable;
    public int bannerIndex;


    @SuppressLint ("Range")
    public void loadVideos (String bucketName) {

        try{

            // Cleared first, so calling this again replaces the list instead of adding to it.
            videoList.clear ();
            // The ? placeholder is bound to bucketName, so folder names need no escaping; rows
            // come back sorted by DATE_ADDED ascending.
            Cursor cursor = getContentResolver ().query (MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " =?", new String [ ] {bucketName},
                    MediaStore.Video.Media.DATE_ADDED
            );

            // Walking back from the last row gives newest first, and an empty result skips the
            // loop. Example: videos added at times 100, 200 and 300 are listed as 300, 200, 100.
            if (cursor.moveToLast ()) {
                do {
                    String data=cursor.getString (cursor.getColumnIndex (projection[1]));
                    String name = cursor.getString (cursor.getColumnIndex (projection[0]));
                    Log.e ("", "getVideos: name="+name);
                    Log.e ("", "getVideos: path="+data);

                    String duration= cursor.getString (cursor.getColumnIndex (projection[2]));
                    Log.e ("duration", "duration="+duration);

                    String size= cursor.getString (cursor.getColumnIndex (projection[3]));
                    Log.e ("", "getVideos: path="+size);
                    // dateAdded is passed as an empty string because it is not among the projected
                    // columns.
                    videoList.add (new FLOATVP_ItemEntryNew (new FLOATVP_VideoModel (data,duration, name, size, ""),false));
                } while (cursor.moveToPrevious ());
            }
            cursor.close ();
        }
        catch(Exception ex){

            // Any failure above ends the load with this message; for example, a null cursor makes
            // moveToLast throw. Rows added before the failure stay in the list.
            Toast.makeText(this, "Can't Play This Video...,"+" Please Create Folder First.", Toast.LENGTH_SHORT).show();

        }

    }

    public final void initViews () {
        recyclerView = findViewById (R.id.rv_video);

        ImageView searchImage = findViewById (R.id.img_search);
        searchImage.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                startActivity (new Intent (FLOATVP_VideoActivity.this, FLOATVP_SearchVideoActivity.class));
            }
        });


    }

    public void setupRecyclerView () {
        // Must run after loadVideos and initViews, since it needs the filled list and the
        // recyclerView that initViews found.
        adapter = new VideoAdapter (this, videoList,isFullScreen);

        recyclerView.setLayoutManager (new LinearLayoutManager (this));

        // added line divider between items in recyclerview
        recyclerView.addItemDecoration (new DividerItemDecoration (this, DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator (new DefaultItemAnimator ());
        recyclerView.setAdapter (adapter);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PreferenceStore.init (this);
        setContentView (R.layout.floatvp_activity_video);

        // Exceptions from the banner are swallowed so the screen still opens; element 0 of each
        // AdConfig array must exist for the load to run.
        try {
            // Banner ads
            if (AdHelper.canShowAds (this))
            {
                AdConfig.getInstance (this)
                        .loadBanner (
                                findViewById (R.id.banner_container),
                                AdConfig.bannerNetworks[0],
                                AdConfig.bannerUnitIds[0],
                                AdConfig.bannerSizes[0],
                                AdConfig.bannerPositions[0],
                                AdConfig.backupNetworks[0],
                                AdConfig.backupUnitIds[0],
                                AdConfig.bannerMode,
                                AdConfig.backupMode,
                                AdConfig.houseAdMode,
                                AdConfig.houseAdImages[0],
                                AdConfig.houseAdLinks[0],
                                AdConfig.houseAdTitles[0],
                                AdConfig.houseAdIcons[0],
                                AdConfig.houseAdDescriptions[0],
                                AdConfig.houseAdPackages[0],
                                AdConfig.rotatingUnitIds[0]
                                );
            }else {
                AdHelper.showFallbackBanner(this,findViewById (R.id.banner_container));
            }
        } catch (Exception e) {
        }


        // Both extras are read before loadVideos and setupRecyclerView, which depend on them; a
        // missing fullscreenmode extra means false.
        bucketName = getIntent ().getStringExtra ("bucketName");
        isFullScreen = getIntent ().getBooleanExtra ("fullscreenmode", false);
        Log.e ("VideoActivity", "onCreate: click isFullScreen==" + isFullScreen);
        loadVideos (bucketName);
        initViews ();
        setupRecyclerView ();
        AppState.isSearchOpened = false;

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override public void onPause () {
        // Stops the banner reloads while paused; the try keeps a failure here from interrupting
        // the pause.
        try { handler.removeCallbacks (bannerRunnable); } catch (Exception e) { e.printStackTrace (); }
        super.onPause ();
    }

    @Override
    public void onResume () {
        try {
            if (AdHelper.canShowAds (this))
            {
                // Rotates the banner periodically
                handler.postDelayed (bannerRunnable = new Runnable () {
                    public void run () {
                        Random random = new Random ();
                        // nextInt(n) returns 0 to n - 1; for example, two rotating networks give 0
                        // or 1, so rotatingUnitIds must have at least as many entries.
                        bannerIndex = random.nextInt (AdConfig.rotatingNetworks.length);

                        AdConfig.getInstance (FLOATVP_VideoActivity.this)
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

                        handler.postDelayed (bannerRunnable, bannerIntervalMs);
                    }
                }, bannerIntervalMs);
            }
        } catch (Exception e) {
        }

        super.onResume ();
        // Redraws from videoList whenever the screen returns to the front.
        if (adapter != null) adapter.notifyDataSetChanged ();
    }
}
