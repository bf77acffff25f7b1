// Stand-in for the SlidingMenu library's SlidingMenu view (here in the package without ".lib", as
// Family imports it), written from its callers: the first child is the menu, the second the content;
// opening the menu shows it and moves the content right by the menu's width (4/5 of this view's width).
package com.jeremyfeinstein.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private boolean open;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w * 4 / 5, MeasureSpec.EXACTLY), hSpec);
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int menuWidth = getChildAt(0).getMeasuredWidth(), x = open ? menuWidth : 0;
		getChildAt(0).layout(0, 0, menuWidth, b - t);
		getChildAt(1).layout(x, 0, x + r - l, b - t);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public boolean isMenuShowing() {
		return open;
	}

	/**
	 * animate is ignored here and the menu opens at once, unlike the library, where showMenu(true)
	 * slides it open.
	 */
	public void showMenu(boolean animate) {
		setOpen(true);
	}

	public void showContent() {
		setOpen(false);
	}

	public void showContent(boolean animate) {
		setOpen(false);
	}

	private void setOpen(boolean show) {
		if (open == show)
			return;
		open = show;
		getChildAt(0).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		requestLayout();
		if (show && openListener != null)
			openListener.onOpen();
		else if (!show && closeListener != null)
			closeListener.onClose();
	}
}
