/*
 * Shows every video in the media store in a one-column list and filters it as the user types.
 * onCreate loads all videos into two parallel lists before building SearchAdapter from them. Each
 * text change in the search box passes the whole current text to the adapter's filter.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.PreferenceStore;
import unnamed.SearchAdapter;

public class FLOATVP_SearchVideoActivity extends BaseActivity {

    /**
     * videoList and itemList are filled together, so entry i of itemList wraps the same model
     * object as entry i of videoList.
     */
    public List <FLOATVP_VideoModel> videoList = new ArrayList <> ();
    public ArrayList <FLOATVP_ItemEntryNew> itemList = new ArrayList <> ();

    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public SearchAdapter adapter;
    public EditText searchBox;
    public boolean isFullScreen;

    public void loadVideos () {
        long count = 0;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String selection = null;
        String [] selectionArgs = null;
        // No selection and no sort order, so every video row comes back in the provider's default
        // order.
        String sortOrder = null;

        String [] projection = new String [ ] {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.SIZE
        };

        Cursor c = getContentResolver ().query (uri, projection, selection, selectionArgs, sortOrder);

        if (c != null) {
            count = c.getCount ();

            while (c.moveToNext ()) {
                // Arguments map to the projection by index: DATA (0) as path, DURATION (3) as
                // duration, DISPLAY_NAME (1) as name, SIZE (5) as size, and DATE_ADDED (2) as
                // dateAdded.
                FLOATVP_VideoModel v = new FLOATVP_VideoModel (
                        c.getString (0), c.getString (3), c.getString (1), c.getString (5), c.getString (2)
                );

                videoList.add (v);
                itemList.add (new FLOATVP_ItemEntryNew (v, false));
            }

            c.close ();
        }
    }

    @SuppressLint ("WrongConstant")
    public void hideKeyboard () {
        //hide keyboard by default initially
        if (getCurrentFocus () != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService (Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow (getCurrentFocus ().getWindowToken (), 0);
        }

    }

    public final void setupRecyclerView () {
        recyclerView = findViewById (R.id.rv_video);
        searchBox = findViewById (R.id.edt_search);


        // Built after loadVideos in onCreate, so the adapter starts with the full lists;
        // isFullScreen is passed by value at this point.
        adapter = new SearchAdapter (videoList, this, itemList, isFullScreen);
        // added line divider between items in recyclerview
        recyclerView.addItemDecoration (new DividerItemDecoration (recyclerView.getContext (), DividerItemDecoration.VERTICAL));
        // A grid with a span count of 1 lays items out as a single column.
        recyclerView.setLayoutManager (new GridLayoutManager (this, 1));
        recyclerView.setItemAnimator (new DefaultItemAnimator ());
        recyclerView.setAdapter (adapter);

        //listener to search the video from video library
        searchBox.addTextChangedListener (new TextWatcher () {
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                // Runs on every change and filters on the entire current text, not just the
                // changed part.
                adapter.getFilter ().filter (s.toString ());
            }

            @Override
            public void afterTextChanged (Editable s) {
            }
        });
    }

    public final void setupToolbar () {
        toolbar = findViewById (R.id.htab_toolbar);
        setSupportActionBar (toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
        getSupportActionBar ().setDisplayShowTitleEnabled (false);

        toolbar.setNavigationOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        });
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PreferenceStore.init (this);

        setContentView (R.layout.floatvp_activity_searchvideo);
        setupToolbar ();
        hideKeyboard ();
        // Must be read before setupRecyclerView, which hands its value to the adapter.
        isFullScreen = getIntent().getBooleanExtra("fullscreenmode", false);
        loadVideos ();
        setupRecyclerView ();
        // Clears the flag that the folder screen's search button sets.
        AppState.isSearchOpened = false;

    }
}
