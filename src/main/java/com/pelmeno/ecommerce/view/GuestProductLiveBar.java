/*
 * Shows a guest product bar with two buttons: Buy opens GuestProductCategoriesFragment, and reload
 * media opens AddRfidFragment. loadLayout hides both buttons, then shows only those whose tab is
 * on in the cached app settings under "GuestProductBarViewController", and shows the button area
 * with its progress bar hidden. onParentResume minimizes the parent activity after 500 ms once per
 * setting of lastStepAutoClick. The bar reports itself as having no tabs.
 */
package com.pelmeno.ecommerce.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;
import com.active.rtp.livepasslibrary.fragments.livebars.AddRfidFragment;
import com.active.rtp.livepasslibrary.fragments.livebars.GuestProductCategoriesFragment;
import com.active.rtp.livepasslibrary.settings.PelmeNoCache;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.dalnetix.pelmeno.android.LiveBar;
import com.dalnetix.pelmeno.android.LiveBarActivity;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting;
import com.dalnetix.pelmeno.android.settings.PelmeNoTab;

import java.util.ArrayList;

public class GuestProductLiveBar extends LiveBar {

	private static final String TAG = "GuestProductLiveBar";

	/**
	 * Compared with PelmeNoTab IDs in loadLayout: "Buy" selects the buy button, "RFID" the reload
	 * media button.
	 */
	public static final String BUY_TAB_KEY	= "Buy";
	public static final String RFID_TAB_KEY	= "RFID";

	Context mContext;
	Drawable mLoadedDrawable;

	public enum PassTypes {
		VALID_PASS,
		NOT_YET_PRINTED,
		DEFAULT
	}


	LinearLayout bottomSection;
	PassTypes currentPassType;
	Button lastButton;
	/**
	 * Cleared in loadLayout and again in onParentResume before the minimize is posted, so one set
	 * flag causes one minimize.
	 */
	boolean lastStepAutoClick;



	public GuestProductLiveBar(Context context, LiveBarSetting setting, int layout, HomeTile tile) {
		super(context, setting, layout, tile);
	}

	ArrayList<PelmeNoTab> getProductBarTabs() {

		return PelmeNoCache.sharedCache()
				.getAppSettings().getLiveBarTabs().get("GuestProductBarViewController");
	}


	@Override
	public void onParentResume(final LiveBarActivity activity)
	{
		Log.d(TAG, "GuestProductLiveBar onParentResume");
		// minimize the parent activity after a short delay
		if (lastStepAutoClick) {
			lastStepAutoClick = false;
			// new Handler() uses the Looper of the calling thread, so the minimize runs on that
			// same thread after the delay.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					activity.doMinimize();
				}
			}, 500);	
		}
	}

	@Override
	protected View loadLayout(Context context, int resource_id) {

		// Reset on every layout load, before the base class builds the view.
		currentPassType = PassTypes.DEFAULT;
		lastStepAutoClick = false;

		View rootView =  super.loadLayout(context, resource_id);
		mContext = context;
		bottomSection = (LinearLayout)rootView.findViewById(R.id.product_bottom);

		final Button reloadBtn = (Button) findViewById(R.id.reload_media_btn);
		// Hidden until an enabled tab shows it.
		reloadBtn.setVisibility(View.GONE);
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AddRfidFragment addRfidFragment = new AddRfidFragment();
				Log.d(TAG, "GuestProductLiveBar this getFragment() = " + GuestProductLiveBar.this.getFragment());
				Bundle data = new Bundle();
				// getFragment() is called at click time and must not be null then, since its
				// string resource supplies the title.
				data.putString("title", GuestProductLiveBar.this.getFragment().getString(R.string.reload_media_txt));
				addRfidFragment.setArguments(data);
				HomeFragmentActivity.getCurrentInstance().navigateTo(addRfidFragment, "AddRfidFragment",false);
			}
		});

		final Button buyBtn = (Button) findViewById(R.id.buy_btn);
		buyBtn.setVisibility(View.GONE);
		buyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Log.d(TAG, "Guest Buy Products");
				GuestProductCategoriesFragment guestProductCategoriesFragment = new GuestProductCategoriesFragment();
				Bundle data = new Bundle();
				data.putString("title", "Buy New Product");
				guestProductCategoriesFragment.setArguments(data);
				HomeFragmentActivity.getCurrentInstance().navigateTo(guestProductCategoriesFragment, "GuestProductCategoriesFragment");
			}
		});

		// see what tabs are on and which are not
		ArrayList<PelmeNoTab> tabs = getProductBarTabs();
		// A null or empty tab list leaves both buttons hidden.
		if ((tabs != null) && (tabs.size() > 0)) {	
			for (PelmeNoTab tab : tabs){
				if (tab.isOn()) {
					Log.d(TAG, "GuestProductLiveBar RTPMOB tabId=" + tab.getTabID());
					// Only the Buy and RFID tab IDs select a button. lastButton keeps the last one
					// matched, and stays null while none has.
					if (BUY_TAB_KEY.equals(tab.getTabID())) {
						lastButton = buyBtn;
					} else if (RFID_TAB_KEY.equals(tab.getTabID())) {
						lastButton = reloadBtn;
					}
					if (lastButton != null) {
						lastButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// Shown whatever the tabs say, so the section can be visible with no buttons in it.
		bottomSection.setVisibility(View.VISIBLE);
		Log.d(TAG, "Show guest product buy buttons");
		View guestProductProgressBar = bottomSection.findViewById(R.id.progressBar);
		guestProductProgressBar.setVisibility(View.GONE);
		bottomSection.findViewById(R.id.guest_product_buttons).setVisibility(View.VISIBLE);

		return rootView;

	}

	@Override
	public int getDefaultIconResourceId() {

		return R.drawable.common_menu_icon_product;
	}

	@Override
	public boolean transitionToMaximized() {

		return super.transitionToMaximized();
	}

	@Override
	public boolean transitionToMinimized() {

		return super.transitionToMinimized();
	}


	@Override
	public boolean isTabLiveBar() {
		return false;
	}

	@Override
	public String getTabName() {
		// We don't use tabs for the product rtpmob 
		return null;
	}

	@Override
	public String getSelectedTabName() {
		// We don't use tabs for the product rtpmob 
		return null;
	}

}
