/*
 * Shows a borderless two-tab dialog of featured and user stations, where a row's radio button is
 * checked when its id matches the default stored in the default shared preferences. Tapping a row
 * passes its id to the callback, with 0 for the other kind of station, and then dismisses the
 * dialog. setSelectedStations rereads those preferences and refreshes both lists, so it needs both
 * adapters to exist, which requires both lists to be non-null when the dialog is built.
 */
package com.quadetia.android.lib.wellefen;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.quadetia.android.lib.R;
import android.util.Pair;

import java.util.List;
import java.util.logging.Logger;

/**
 * Dialog letting the user choose a User Station or a Featured Station as the default radio station.
 */
public class StationTabListDialog extends Dialog {

	private static Logger logger = Logger.getLogger(StationTabListDialog.class.getName());

	/**
	 * Callback for the station chosen in the dialog.
	 */
	interface OnStationChoseCallback {
		/**
		 * Callback function used for when the user chooses a station
		 * 
		 * @param userStationId if 0, it means the user did not choose a user station
		 * @param featuredStationTagId if 0, it means the user did not choose a featured station
		 */
		void onStationChose(final long userStationId, final long featuredStationTagId);
	}

	/**
	 * Receives every choice made by a row click; the dialog closes right after the call.
	 */
	private final OnStationChoseCallback optionCallback;
	
	/**
	 * Stays null when the matching list passed to the constructor is null; the click listeners and
	 * setSelectedStations read these fields.
	 */
	StationAdapter userStationAdapter = null;
	StationAdapter featuredStationAdapter = null;

	public StationTabListDialog(final Context context, final List<Pair<String, Long>> userStationList,
		final List<Pair<String, Long>> featuredStationList, final OnStationChoseCallback onStationChoseCallback) {
		super(context, R.style.BorderlessDialog);
		this.optionCallback = onStationChoseCallback;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as 0, which is also the value the callback uses for "not chosen".
		long defaultRadioTag = prefs.getLong(context.getString(R.string.prefs_wellefen_default_radio_tag_id), 0);
		long defaultUserStation = prefs.getLong(context.getString(R.string.prefs_wellefen_default_user_station), 0);
		
		// Remove Title from Dialog
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The window feature has to be requested before the content view is set, which is why the
		// title is removed first.
		setContentView(R.layout.station_tab_list_dialog);


		final ListView userStationListView = (ListView) findViewById(R.id.userStationList);
		final ListView featuredStationListView = (ListView) findViewById(R.id.featuredStationList);
		registerForContextMenu(featuredStationListView);

		if (userStationList != null) {
			// The stored default id goes into the adapter so getView can check the matching row.
			userStationAdapter = new StationAdapter(context, R.layout.station_list_item, userStationList, defaultUserStation);
			userStationListView.setAdapter(userStationAdapter);
		}

		if (featuredStationList != null) {
			featuredStationAdapter = new StationAdapter(context, R.layout.station_list_item, featuredStationList, defaultRadioTag);
			featuredStationListView.setAdapter(featuredStationAdapter);
		}

		userStationListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parentView, final View childView, final int position, final long id) {
				// For example, tapping a user row holding ("Jazz", 42) calls onStationChose(42,
				// 0).
				optionCallback.onStationChose(userStationAdapter.getItem(position).second, 0);
				logger.info("Set User Station [" + userStationAdapter.getItem(position).first + "] as the default radio station.");
				dismiss();
			}
		});

		featuredStationListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parentView, final View childView, final int position, final long id) {
				optionCallback.onStationChose(0, featuredStationAdapter.getItem(position).second);
				logger.info("Set Featured Station tagId ["
						+ featuredStationAdapter.getItem(position).first
						+ "] as the default radio station.");
				dismiss();
			}
		});

		final TabHost myTabhost = (TabHost) findViewById(R.id.stationTabHost);
		// setup() is needed before adding tabs when the TabHost is looked up by id rather than
		// hosted by a TabActivity.
		myTabhost.setup();

		final int tabHeight = (int) getContext().getResources().getDimension(R.dimen.tab_height);
		final int tabMarginOutside = (int) getContext().getResources().getDimension(R.dimen.tab_margin_outside);
		final int tabMarginInside = (int) getContext().getResources().getDimension(R.dimen.tab_margin_inside);
		final int tabMarginTop = (int) getContext().getResources().getDimension(R.dimen.tab_margin_top);

		// Weight 1 gives each tab indicator an equal share of the row; the same params object is
		// reused for both tabs.
		final LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, tabHeight, 1);
		relParam.leftMargin = tabMarginOutside;
		relParam.rightMargin = tabMarginInside;
		relParam.topMargin = tabMarginTop;

		// TODO: Replace these with String Resources
		TextView tab1TextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.station_tab,
				myTabhost, false);
		tab1TextView.setLayoutParams(relParam);
		tab1TextView.setPadding(0, tabMarginTop, 0, 0);
		tab1TextView.setText("Featured Stations");
		// The featured tab is added first, so it is the tab shown when the dialog opens.
		TabHost.TabSpec spec = myTabhost.newTabSpec("User Stations");
		spec.setContent(R.id.featuredStationList);
		spec.setIndicator(tab1TextView);
		myTabhost.addTab(spec);

		tab1TextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.station_tab,
				myTabhost, false);
		tab1TextView.setLayoutParams(relParam);
		tab1TextView.setPadding(0, tabMarginTop, 0, 0);
		tab1TextView.setText("User Stations");
		spec = myTabhost.newTabSpec("Featured Stations");
		// The user tab shows the frame with this id rather than the list view itself.
		spec.setContent(R.id.userStationFrame);
		spec.setIndicator(tab1TextView);
		myTabhost.addTab(spec);

		LinearLayout emptyTextContainer = (LinearLayout)findViewById(R.id.empty_text_container);
		// The empty-text container is hidden only when there is at least one user station;
		// INVISIBLE keeps its layout space.
		if(userStationList != null && userStationList.size() > 0) {
			emptyTextContainer.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Rereads both stored defaults so the checked rows reflect a choice saved after the dialog was
	 * built.
	 */
	public void setSelectedStations(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long defaultRadioTag = prefs.getLong(ctx.getString(R.string.prefs_wellefen_default_radio_tag_id), 0);
		long defaultUserStation = prefs.getLong(ctx.getString(R.string.prefs_wellefen_default_user_station), 0);
		featuredStationAdapter.setSelectedStation(defaultRadioTag);
		userStationAdapter.setSelectedStation(defaultUserStation);
		// Notifying both adapters makes the visible rows bind again, so getView re-evaluates which
		// radio button is checked.
		featuredStationAdapter.notifyDataSetChanged();
		userStationAdapter.notifyDataSetChanged();
	}

	private class StationAdapter extends ArrayAdapter<Pair<String, Long>> {

		/**
		 * Station id whose row gets a checked radio button; it is compared against each item's
		 * second value.
		 */
		private long selected = 0L;
		
		public StationAdapter(final Context context, final int textViewResourceId,
				final List<Pair<String, Long>> objects, final long selected) {
			super(context, textViewResourceId, objects);
			this.selected = selected;
		}
		
		public void setSelectedStation(long selected) {
			this.selected = selected;
		}

		@Override
		public View getView(final int position, final View originalRow, final ViewGroup parent) {
			View row = originalRow;

			// Inflate the view only if it is not being reused
			if (row == null) {
				final LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.station_list_item, parent, false);
				// A holder is built for new and reused rows alike, so the name text always matches
				// the current item at this position.
				final StationViewHolder holder = new StationViewHolder(row, getItem(position));
				row.setTag(holder);
			
			} else {
				final StationViewHolder holder = new StationViewHolder(row, getItem(position));
				row.setTag(holder);
			}
			
			// Disable buttons so they can't be clicked on/focused
			RadioButton rb = ((RadioButton) row.findViewById(R.id.station_selected_button));
			if(rb != null) {
				rb.setEnabled(false);
				rb.setFocusable(false);
				rb.setOnClickListener(null);
				rb.setClickable(false);
				// The Long unboxes and is compared numerically. With selected = 42, a row holding
				// ("Jazz", 42) is checked, and every other row is unchecked explicitly so a
				// recycled row does not keep an earlier check.
				if(getItem(position).second == selected) {
					rb.setChecked(true);
				} else {
					rb.setChecked(false);
				}
			}

			return row;
		}

		class StationViewHolder {
			private TextView text = null;

			private final Pair<String, Long> stationInfo;

			StationViewHolder(final View row, final Pair<String, Long> station) {
				stationInfo = station;
				text = (TextView) row.findViewById(R.id.station_name_text_view);
				// A null pair shows the placeholder name instead of a station name.
				if (stationInfo != null){
					text.setText(stationInfo.first);
				} else {
					text.setText("Station Name Unavailable");
				}
				
			}
		}
	}

}
