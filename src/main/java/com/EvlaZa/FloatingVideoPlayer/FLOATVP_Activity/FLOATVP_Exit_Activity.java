/*
 * Shows the app's exit screen. On creation it passes the banner container to AdConfig when
 * AdHelper reports ads enabled, or shows a backup banner otherwise. It also fills a two-column
 * grid with the titles of AdConfig's app items, and a tapped item opens a store page in a Custom
 * Tab. The back-arrow view goes to FLOATVP_MainActivity, behind an interstitial when the device is
 * online. The exit view and the system back key both end in finishAffinity. Between onResume and
 * onPause a handler reloads the banner every refreshInterval milliseconds.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.AdConfig;
import unnamed.AdHelper;
import unnamed.AppItem;
import unnamed.AppListAdapter;
import unnamed.BaseActivity;
import androidx.browser.customtabs.CustomTabsIntent;

public class FLOATVP_Exit_Activity extends BaseActivity {

    public RecyclerView recyclerView;
    /**
     * Filled in onCreate from AdConfig's app items in the same order, so a grid position indexes
     * both this list and appItems.
     */
    public ArrayList<String> appTitles = new ArrayList<>();

    public ImageView backButton, exitButton;

    public AppListAdapter adapter;

    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Assigned in onResume only when ads are enabled, and stays null while ads are disabled;
     * onPause hands it to removeCallbacks.
     */
    public Runnable refreshTask;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity,
     * which is the main thread; reloads it runs may touch views.
     */
    public Handler handler = new Handler();
    /**
     * Milliseconds between banner reloads: 15000 ms is 15 seconds.
     */
    public int refreshInterval = 15000;
    /**
     * Holds the latest random refresh-id index drawn by refreshTask; each run overwrites it.
     */
    public int bannerIndex;


    /**
     * Counts a connecting network as available; returns false when getActiveNetworkInfo gives null
     * because no network is active.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        // finishAffinity also closes the activities below this one in the task that share its
        // affinity, so back leaves the app instead of returning to the previous screen.
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window flags are set before setContentView: the screen stays on and the status bar
        // is hidden while this screen is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.floatvp_activity_exit);
        // Any exception from the ad calls is logged and swallowed so the grid and buttons below
        // are still set up; the toast appears only when the Showtoast preference holds id "1".
        try {
            boolean adsEnable = AdHelper.isAdEnabled(this);
            if (adsEnable) {
                // Uses the first entry of every AdConfig id array; refreshTask repeats this call
                // with only the last argument swapped for a random refresh id.
                AdConfig.getInstance(this).loadBanner(findViewById(R.id.banner_container), AdConfig.bannerIds[0], AdConfig.bannerKeys[0], AdConfig.placement, AdConfig.nativeIds[0], AdConfig.nativeKeys[0], AdConfig.interstitialIds[0], AdConfig.interstitialKeys[0], AdConfig.enabledFlag, AdConfig.rewardIds[0], AdConfig.refreshIds[0]);
                // Loaded here at creation, before the back-arrow handler calls showInterstitial on
                // the same container.
                AdConfig.getInstance(this).loadInterstitial(this, findViewById(R.id.interstial_container), "");
            } else {
                AdHelper.showBackupBanner(this, findViewById(R.id.banner_container));
            }
        } catch (Exception e) {
            Log.e("#bn1", "" + e.getMessage());
            if (getSharedPreferences("Showtoast", MODE_PRIVATE).getString("id", "").equals("1")) {
                Toast.makeText(getApplicationContext(), "Click Catch=" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Also captured by the grid's item-click handler, so its order must stay aligned with
        // appTitles; an empty list yields an empty grid.
        List<AppItem> appItems = AdConfig.getInstance(this).getAppItems();
        for (int i = 0; i < appItems.size(); i++) {
            appTitles.add(appItems.get(i).getTitle());
        }
        backButton = findViewById(R.id.exit_back);
        swipeRefreshLayout = findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Here I am just adding some delay to stop the refresh at interval
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setAdapter(adapter);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Online, FLOATVP_MainActivity starts only from onAdClosed; offline it starts
                    // at once. Either way this activity stays in the back stack.
                    if (isNetworkAvailable()) {
                        AdConfig.getInstance(FLOATVP_Exit_Activity.this).showInterstitial(FLOATVP_Exit_Activity.this, findViewById(R.id.interstial_container), new AdConfig.AdClosedListener() {
                            @Override
                            public void onAdClosed() {
                                Intent mainActivityIntent = new Intent(FLOATVP_Exit_Activity.this, FLOATVP_MainActivity.class);
                                startActivity(mainActivityIntent);
                            }
                        }, "", AdConfig.defaultFlag);
                    } else {
                        Intent mainActivityIntent = new Intent(FLOATVP_Exit_Activity.this, FLOATVP_MainActivity.class);
                        startActivity(mainActivityIntent);
                    }
                } catch (Exception e) {
                    Log.e("#i1", "" + e.getMessage());
                    if (getSharedPreferences("Showtoast", MODE_PRIVATE).getString("id", "").equals("1")) {
                        Toast.makeText(getApplicationContext(), "Click Catch=" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        exitButton = findViewById(R.id.exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed here runs finishAffinity, and finish is then called on this
                // activity as well.
                onBackPressed();
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new AppListAdapter(this, appTitles);

        recyclerView.setAdapter(adapter);
        // Taps are detected at the RecyclerView level by RecyclerItemClickListener, which reports
        // the adapter position of the child under the touch.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(FLOATVP_Exit_Activity.this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Builds a store details address from the tapped item's app id and opens it in a
                // Custom Tab, with the address logged first.
                Uri webpage = Uri.parse("https://play.google.com/store/apps/details?id=" + appItems.get(position).getAppId());
                Log.e("#uri", String.valueOf(webpage));
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(FLOATVP_Exit_Activity.this, webpage);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

    }

    /**
     * Turns touch events on a RecyclerView into item tap and long-press callbacks through a
     * GestureDetector, without intercepting any event.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        public OnItemClickListener listener;
        public GestureDetector gestureDetector;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            // Returning true from onSingleTapUp is what makes gestureDetector.onTouchEvent report
            // a finished tap to onInterceptTouchEvent; long presses are delivered straight from
            // onLongPress.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && listener != null) {
                        listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Because of && short-circuiting, the detector sees only events that land on a child
            // while a listener is set. It returns true on the up event of a single tap, which
            // fires onItemClick.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Always false, so the RecyclerView keeps scrolling and its children still receive
            // their touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    @Override
    public void onPause() {
        try {
            // Removes the pending banner reload so it cannot run while paused; onResume builds and
            // posts a new one.
            handler.removeCallbacks(refreshTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            boolean adsEnable = AdHelper.isAdEnabled(this);

            if (adsEnable) {

                // A new task is built on every resume. Each run reloads the banner and reposts
                // itself, giving a loop every refreshInterval ms until onPause removes it.
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        Random rand = new Random();
                        // nextInt(n) returns 0 to n−1, so with three refresh ids the index is 0, 1
                        // or 2; refreshIds must not be empty, because nextInt needs a positive
                        // bound.
                        bannerIndex = rand.nextInt(AdConfig.refreshIds.length);
                        AdConfig.getInstance(FLOATVP_Exit_Activity.this).loadBanner(
                                findViewById(R.id.banner_container),
                                AdConfig.bannerIds[0],
                                AdConfig.bannerKeys[0],
                                AdConfig.placement,
                                AdConfig.nativeIds[0],
                                AdConfig.nativeKeys[0],
                                AdConfig.interstitialIds[0],
                                AdConfig.interstitialKeys[0],
                                AdConfig.enabledFlag,
                                AdConfig.rewardIds[0],
                                AdConfig.refreshIds[bannerIndex]
                        );

                        handler.postDelayed(refreshTask, refreshInterval);
                    }
                };

                // The first reload comes 15 seconds after resume, not at once; the load in
                // onCreate covers the start.
                handler.postDelayed(refreshTask, refreshInterval);

            }
        } catch (Exception e) {
        }
        super.onResume();
    }
}
