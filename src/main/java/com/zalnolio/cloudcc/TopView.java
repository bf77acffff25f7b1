/*
 * Provides a draggable floating bar with stop, voice and video-toggle buttons, to be added through
 * WindowManager with the layout parameters built here. onInterceptTouchEvent lets taps reach the
 * buttons until the finger moves past the touch slop, then claims the gesture; onTouchEvent then
 * sets the window position to the raw touch point minus the offset recorded on ACTION_DOWN. The
 * video toggle starts disabled, and paused only mirrors the last value given to
 * setVideoToggleButtonState.
 */
package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TopView extends LinearLayout {

	private ImageButton stopButton;
	private ImageButton voiceButton;
	private ImageButton videoToggleButton;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	private boolean isDragging = false;
	private float downX = 0;
	private float downY = 0;
	private int touchSlop;
	private float touchOffsetX;
	private float touchOffsetY;
	private float rawX;
	private float rawY;
	private boolean paused = false;

	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TopView(Context context) {
		super(context);
		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.cc_float_view, this);
		stopButton = (ImageButton)view.findViewById(R.id.cc_floatBtn);
		videoToggleButton = (ImageButton) view.findViewById(R.id.cc_floatBtn1);
		videoToggleButton.setEnabled(false);
		voiceButton = (ImageButton)view.findViewById(R.id.cc_voiceBtn);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		// Movement within this scaled slop, in pixels, still counts as a tap rather than a drag.
		touchSlop = configuration.getScaledTouchSlop();
		isDragging = false;
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		layoutParams.format = PixelFormat.RGBA_8888;
		// NOT_FOCUSABLE leaves key input to the window behind; NOT_TOUCH_MODAL lets touches
		// outside this bar reach other windows.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// With LEFT|TOP gravity, x and y are plain offsets from the top-left, which updatePosition
		// writes directly.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

	}

	public WindowManager.LayoutParams getWindowManagerLayoutParams() {
		return layoutParams;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isDragging = false;
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE: 
			// Distances are view-local from the down point; with a slop of 8, a 10-pixel move in
			// either axis starts a drag.
			int deltaX = (int) Math.abs(x - downX);
			int deltaY = (int) Math.abs(y - downY);
			if (deltaX > touchSlop || deltaY > touchSlop) {
				isDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				isDragging = false;
			}
			break;
		}
		// Returning true once dragging starts takes the rest of the gesture from the button under
		// the finger, so a drag does not click it.
		return isDragging;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		// The visible frame's top is taken as the status bar height, so rawY is measured from
		// below the status bar.
		int statusBarHeight = rect.top;
		rawX = event.getRawX();
		rawY = event.getRawY() - statusBarHeight;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchOffsetX = event.getX();
			touchOffsetY = event.getY();
			Log.i("tag", "startX" + touchOffsetX + "====startY"
					+ touchOffsetY);
 
			break;
		case MotionEvent.ACTION_MOVE:
			// Repeats the slop check for gestures that reach here straight from ACTION_DOWN, as
			// when the touch missed every button.
			if (!isDragging) {
				int deltaX = (int) Math.abs(event.getX() - downX);
				int deltaY = (int) Math.abs(event.getY() - downY);
				if (deltaX > touchSlop || deltaY > touchSlop) {
					isDragging = true;
				}
			} 
			if (isDragging) {
				updatePosition();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				updatePosition();
				isDragging = false;
			}
			touchOffsetY=0;
			touchOffsetX=0;
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	public void setVideoToggleButtonEnabled(boolean enabled) {
		if (enabled) {
			// Enabling resets the icon to pause without touching paused.
			videoToggleButton.setImageResource(R.drawable.cc_video_toggle_button_pause_bg); 
		}
		videoToggleButton.setEnabled(enabled);
	}
	
	public void setVideoToggleButtonState(boolean isStop) {
		paused = isStop;
		if (isStop) {
			videoToggleButton.setImageResource(R.drawable.cc_video_toggle_button_play_bg);
		} else {
			videoToggleButton.setImageResource(R.drawable.cc_video_toggle_button_pause_bg);
		}
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void setStopOnClickListener(OnClickListener l) {
		stopButton.setOnClickListener(l);
	}
	
	public void setVoiceToggleOnClickListener(OnClickListener l) {
		voiceButton.setOnClickListener(l);
	}
	
	public void setVideoToggleOnClickListener(OnClickListener l) {
		videoToggleButton.setOnClickListener(l);
	}
	
	private void updatePosition() {
		// E.g. a finger at raw (300, 500) with offset (20, 30) moves the window's top-left to
		// (280, 470).
		layoutParams.x = (int) (rawX - touchOffsetX);
		layoutParams.y = (int) (rawY - touchOffsetY);
		windowManager.updateViewLayout(this, layoutParams);
	}
}
