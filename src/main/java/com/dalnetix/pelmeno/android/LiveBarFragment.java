/*
 * Wraps one LiveBar for the fragment manager. onCreateView inflates the tile layout, fills the
 * header icon and name from the bar, and makes the header a tap target for maximize. It then adds
 * the bar itself below the header at live_bar_height. onResume and onPause are passed on to the
 * bar, alongside the activity-level hooks that LiveBarActivity calls.
 */
package com.dalnetix.pelmeno.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;

/**
 * Shows one live bar in its activity: a tile with the bar's icon and name over the bar. A tap on
 * the tile maximizes the bar.
 */
public class LiveBarFragment extends Fragment {

	private LiveBar liveBar;

	public LiveBarFragment() {
	}

	/**
	 * Package-private: only LiveBar creates it, one per bar, in its constructor.
	 */
	LiveBarFragment(LiveBar liveBar) {
		this.liveBar = liveBar;
	}

	public LiveBarActivity getParentActivity() {
		// The cast requires the hosting activity to be a LiveBarActivity.
		return (LiveBarActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout tile = (LinearLayout) inflater.inflate(R.layout.live_bar_tile, container, false);
		((ImageView) tile.findViewById(R.id.tile_icon)).setImageResource(liveBar.getDefaultIconResourceId());
		((TextView) tile.findViewById(R.id.tile_name)).setText(liveBar.getBarSettings().getDisplayName());
		tile.findViewById(R.id.tile_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getParentActivity().maximize(liveBar);
			}
		});
		tile.addView(liveBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.live_bar_height)));
		return tile;
	}

	@Override
	public void onResume() {
		super.onResume();
		liveBar.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		liveBar.onPause();
	}
}
