package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Stand-in for the ActionBar-PullToRefresh library, which no registry serves: pulling down a
 * view that is scrolled to its top starts one refresh until setRefreshComplete().
 */
public class PullToRefreshAttacher implements View.OnTouchListener {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	private final int threshold;
	private View view;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;

	public PullToRefreshAttacher(Context context) {
		threshold = 4 * ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRefreshableView(View view, OnRefreshListener listener) {
		if (this.view != null) {
			this.view.setOnTouchListener(null);
		}
		this.view = view;
		this.listener = listener;
		if (view != null) {
			view.setOnTouchListener(this);
		}
	}

	/**
	 * In this stub it only clears the flag; in the library it also ends the refresh shown in the
	 * header.
	 */
	public void setRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
				&& !v.canScrollVertically(-1) && event.getY() - downY > threshold) {
			refreshing = true;
			listener.onRefreshStarted(v);
		}
		return false;
	}
}
