// Stand-in for the PullToRefresh library's PullToRefreshBase, written from its callers: a vertical
// LinearLayout with a header line above the refreshable view; a pull down by more than 60dp that
// starts while the view is scrolled to the top shows the header and, on release, calls
// onPullDownToRefresh until onPullDownRefreshComplete.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/**
		 * This stub never calls it and only reacts to pulls down; the library can call it on a
		 * pull up when pull-loading is enabled.
		 */
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView header;
	private OnRefreshListener<T> listener;
	private float downY = Float.NaN;
	private boolean pulled, refreshing;

	protected PullToRefreshBase(Context context, AttributeSet attrs, T view) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setVisibility(GONE);
		addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		refreshableView = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		header.setText(label);
	}

	public void onPullDownRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = refreshableView.getScrollY() == 0 && !refreshing ? ev.getY() : Float.NaN;
			break;
		case MotionEvent.ACTION_MOVE:
			pulled = ev.getY() - downY > 60 * getResources().getDisplayMetrics().density;
			break;
		case MotionEvent.ACTION_UP:
			if (pulled) {
				refreshing = true;
				if (listener != null)
					listener.onPullDownToRefresh(this);
			}
			// fall through: the gesture is over
		case MotionEvent.ACTION_CANCEL:
			pulled = false;
			downY = Float.NaN;
		}
		header.setVisibility(pulled || refreshing ? VISIBLE : GONE);
		return super.dispatchTouchEvent(ev);
	}
}
