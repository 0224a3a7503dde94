package com.dalnetix.pelmeno.android;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void showsTheBars() {
		HomeFragmentActivity activity = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
		assertEquals(4, ((LinearLayout) activity.findViewById(R.id.live_bars)).getChildCount());
	}
}
