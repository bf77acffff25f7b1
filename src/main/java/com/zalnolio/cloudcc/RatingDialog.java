/*
 * Shows a non-cancelable satisfaction-rating dialog as a phone-type system window. Moving the
 * stars rounds the rating into a plural score label, and pressing OK hands the current rating to
 * the registered listener. show also starts a ten-second timeout; unless cancel, dismiss, hide or
 * another show clears it first, the handler reports a rating of 0 to the listener and dismisses
 * the dialog.
 */
package com.zalnolio.cloudcc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

public class RatingDialog {
	private CCHelperLogger logger = CCHelperLogger.getInstance();
	private View view;
	private RatingBar ratingBar;
	private TextView scoreLabel;
	private OnRatingBarChangeListener ratingListener;
	private Dialog dialog;
	private Context context;
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On timeout the listener sees rating 0 with fromUser true, the same call shape an OK
			// press makes.
			case 0://超时10秒
				if (ratingListener != null) {
					ratingListener.onRatingChanged(ratingBar, 0f, true);
				}
				dismiss();
				break;
			}
		};
	};

	public RatingDialog(Context context){
		this.context = context;
		initDialog(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initDialog(Context context) {
		view = View.inflate(context, R.layout.cc_ratingbar_dialog, null);
		if (view != null) {
			ratingBar = (RatingBar) view.findViewById(R.id.cc_ratingBar);
			ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					logger.d("rating is " + rating);
					// Rounded so the plural lookup gets a whole count; e.g. 3.5 stars gives 4 and
					// 2.4 gives 2.
					int roundRating = Math.round(rating);
					if (RatingDialog.this.context != null) {
						// The rounded value both picks the plural form and is formatted into the
						// label.
						String label = RatingDialog.this.context.getResources().getQuantityString(R.plurals.cc_rating_scores, roundRating, Integer.valueOf(roundRating));			
						setScoreText(label);
					}
				}
			});
			scoreLabel = (TextView) view.findViewById(R.id.cc_score_label);
		}
		dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.cc_satisfaction_for_service)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ratingListener != null) {
							ratingListener.onRatingChanged(ratingBar, ratingBar.getRating(), true);
						}
					}
				}).create();
		
		// TYPE_PHONE shows the dialog as a system window, so it can appear without an activity on
		// screen.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		
	}
	
	public void setOnRatingBarChangeListener(
			OnRatingBarChangeListener listener) {
		if (ratingListener != listener) {
			ratingListener = listener;
		}
	}
	
	public void setScoreText(String text) {
		if (scoreLabel != null) {
			scoreLabel.setText(text);
		}
	}
	
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	public void cancel() {
		handler.removeMessages(0);
		dialog.cancel();
	}
	
	public void dismiss() {
		handler.removeMessages(0);
		dialog.dismiss();
	}
	
	public void hide() {
		handler.removeMessages(0);
		dialog.hide();
	}
	
	public void show() {
		handler.removeMessages(0);
		// The removal just above means each show restarts the full ten-second timeout rather than
		// stacking a second one.
		handler.sendEmptyMessageDelayed(0, 10 * 1000);
		dialog.show();
	}
}
