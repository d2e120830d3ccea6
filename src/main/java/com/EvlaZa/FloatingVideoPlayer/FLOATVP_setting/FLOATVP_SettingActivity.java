/*
 * Settings screen with four on/off rows in a ListView, each bound to a flag in the shared
 * PreferenceStore. onCreate loads the store, shows a banner and fills the title and description
 * arrays, and only then calls setupList, because the adapter reads those arrays and the store on
 * every bind. Tapping a row flips its flag and installs a fresh adapter, so every row re-reads the
 * stored values. onResume starts a banner refresh loop on the handler and onPause removes it.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.Random;

import unnamed.AdConfig;
import unnamed.AdHelper;
import unnamed.BaseActivity;
import unnamed.PreferenceStore;

public class FLOATVP_SettingActivity extends BaseActivity {
	/**
	 * Static so the inner adapter and click listener read the same store; it is assigned in
	 * onCreate before the list is built and is null until then.
	 */
	public static PreferenceStore settings;
	public ListView listView;
	public String[] titles;
	public String[] descriptions;
	public SettingAdapter adapter = null;
	/**
	 * Random index chosen on each banner refresh; only the ad unit id is taken at this index, and
	 * every other banner field uses index 0.
	 */
	public int bannerIndex;
	public Handler handler = new Handler();
	/**
	 * Delay between banner refreshes in milliseconds: 15000 ms is 15 seconds, used both for the
	 * first run after onResume and for each repost.
	 */
	public int refreshIntervalMs = 15000;
	/**
	 * Created in onResume only when the custom banner is enabled, and removed from the handler in
	 * onPause.
	 */
	public Runnable bannerRefresher;

	public class SettingAdapter extends BaseAdapter {
		public ViewHolder holder = null;
		
		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return null;
		}

		/**
		 * Fixed at four rows, matching the four titles and the four positions handled in getView
		 * and the click listener; a larger count would index past the arrays.
		 */
		public int getCount() {
			settings.isTimedTextAvailable();
			return 4;
		}

		public class ViewHolder {
			public TextView title;
			public TextView description;
			public SwitchCompat checkBox;
		}

		@SuppressLint("WrongConstant")
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("Setting Activity", String.valueOf(position));
			Log.e("Setting Activity", "position=="+position);
			Log.e("Setting Activity", "list.size=="+titles.length);
			// A row keeps its holder in its tag, so a recycled row is bound through its own views.
			// Title, description and switch state are bound on every call.
			if (convertView == null) {
		        try {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.floatvp_state_info, null);
					holder = new ViewHolder();
					holder.checkBox = convertView.findViewById(R.id.checkBox1);
					holder.title = convertView.findViewById(R.id.code);
					holder.description = convertView.findViewById(R.id.mode);
					convertView.setTag(holder);
		        } catch (Exception e) {
		        }
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(titles[position]);
			holder.description.setText(descriptions[position]);
			holder.checkBox.setTag(position);// to get position of switch checkBox
			// Positions map in title order: 0 multiple players, 1 play in background, 2 external
			// subtitle, 3 popup inside screen. The switch is set explicitly both ways because a
			// recycled row keeps the previous row's state.
			if(position==0){			
				if (settings.isMultiplePlayersEnabled()) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}
			else if(position==1){			
				if (settings.isPlayInBackgroundEnabled()) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}
			else if(position==2){			
				if (settings.isExternalSubtitleEnabled()) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}
			else if(position==3){			
				if (settings.isPopupInsideScreenEnabled()) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}
			
			return convertView;
		}

		public SettingAdapter(Context context, int layout, String[] list) {
		}
	}

	public final void setupList() {       
		adapter = new SettingAdapter(this, R.layout.floatvp_state_info,titles);
		listView = findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if (position == 0) {
					if (settings.isMultiplePlayersEnabled()) {
						settings.setMultiplePlayersEnabled(false);
					} else {
						settings.setMultiplePlayersEnabled(true);
					}					
				} else if (position == 1) {
					if (settings.isPlayInBackgroundEnabled()) {
						settings.setPlayInBackgroundEnabled(false);
					} else {
						settings.setPlayInBackgroundEnabled(true);
					}
				} else if (position == 2) {
					if (settings.isExternalSubtitleEnabled()) {
						settings.setExternalSubtitleEnabled(false);
					} else {
						settings.setExternalSubtitleEnabled(true);
						// Turning external subtitles on also turns embedded subtitles off, so this
						// tap never leaves both on together; turning external off leaves embedded
						// as it is.
						if(settings.isEmbeddedSubtitleEnabled()) {
							settings.setEmbeddedSubtitleEnabled(false);
						}
					}					
				} else if (position == 3) {
					if (settings.isPopupInsideScreenEnabled()) {
						settings.setPopupInsideScreenEnabled(false);
					} else {
						settings.setPopupInsideScreenEnabled(true);
					}
				}
				Log.e("Setting Activity", "list size="+titles.length);
				// Setting a new adapter makes the list rebind all visible rows, so the flipped
				// switch shows the value just stored.
				adapter = new SettingAdapter(FLOATVP_SettingActivity.this, R.layout.floatvp_state_info,titles);
				listView.setAdapter(adapter);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar for this screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Assigned before setupList, since every bind and tap goes through this static field.
		settings = PreferenceStore.getInstance(this);

		setContentView(R.layout.floatvp_settings);
		// The custom banner uses the first entry of each AdConfig array; otherwise the default
		// banner fills the same container. Any exception is swallowed, so a banner failure does
		// not stop the screen from being built.
		try {
			if (AdHelper.isCustomBannerEnabled(this)) {
				AdConfig.getInstance(this).showBanner(
						findViewById(R.id.banner_container),
						AdConfig.bannerAppNames[0], AdConfig.bannerTitles[0], AdConfig.bannerDescriptions[0], AdConfig.bannerIconUrls[0], AdConfig.bannerImageUrls[0], AdConfig.bannerPackageNames[0],
						AdConfig.bannerBackgroundColor, AdConfig.bannerTextColor, AdConfig.bannerButtonColor, AdConfig.bannerButtonTexts[0],AdConfig.bannerRatings[0],AdConfig.bannerInstallCounts[0], AdConfig.bannerPrices[0],
						AdConfig.bannerCategories[0],AdConfig.bannerLinks[0],AdConfig.bannerAdUnitIds[0]);
			} else {
				AdHelper.showDefaultBanner(this, findViewById(R.id.banner_container));
			}
		} catch (Exception e) {
		}
		
		// All three branches give the same four titles; the descriptions differ only in the last
		// branch, where the subtitle description carries a line break.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			titles = new String[] { "Multiple Video Players", "Play in Background",
					"Show External Subtitle", "Popup inside Screen" };
			descriptions = new String[] { "you can play upto 3 video Popup Players",
					"Minimize popup to play in Background",".srt file with name and location same as of video will be loaded",
					"Limit the popup to screen width and height" };
		} else if (settings.isTimedTextAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			titles = new String[] { "Multiple Video Players", "Play in Background",
					"Show External Subtitle", "Popup inside Screen" };
			descriptions = new String[] { "you can play upto 3 video Popup Players",
					"Minimize popup to play in Background",".srt file with name and location same as of video will be loaded",
					"Limit the popup to screen width and height" };
		} else {
			titles = new String[] { "Multiple Video Players", "Play in Background",
					"Show External Subtitle", "Popup inside Screen" };
			descriptions = new String[] { "you can play upto 3 video Popup Players",
					"Minimize popup to play in Background",".srt file with name and location same as of \nvideo will be loaded",
					"Limit the popup to screen width and height" };
		}
		setupList();
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		try {
			// Stops the refresh loop so no banner reloads while the screen is not in front; a
			// later onResume starts a new loop.
			handler.removeCallbacks(bannerRefresher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			if (AdHelper.isCustomBannerEnabled(this)) {
				bannerRefresher = new Runnable() {
					@Override
					public void run() {
						final Random rand = new Random();
						// nextInt gives 0 up to length minus one, for example 0 to 2 for three
						// variants.
						bannerIndex = rand.nextInt(AdConfig.bannerVariants.length);
						AdConfig.getInstance(FLOATVP_SettingActivity.this).showBanner(
								findViewById(R.id.banner_container),
								AdConfig.bannerAppNames[0], AdConfig.bannerTitles[0], AdConfig.bannerDescriptions[0],
								AdConfig.bannerIconUrls[0], AdConfig.bannerImageUrls[0], AdConfig.bannerPackageNames[0],
								AdConfig.bannerBackgroundColor, AdConfig.bannerTextColor, AdConfig.bannerButtonColor, AdConfig.bannerButtonTexts[0],
								AdConfig.bannerRatings[0],AdConfig.bannerInstallCounts[0], AdConfig.bannerPrices[0], AdConfig.bannerCategories[0],
								AdConfig.bannerLinks[0], AdConfig.bannerAdUnitIds[bannerIndex]);
						// Reposting itself keeps the refresh going every 15000 ms until onPause
						// removes it.
						handler.postDelayed(bannerRefresher, refreshIntervalMs);
					}
				};
				// The first refresh comes one interval after resuming; the banner shown in
				// onCreate fills the container until then.
				handler.postDelayed(bannerRefresher, refreshIntervalMs);
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

}
