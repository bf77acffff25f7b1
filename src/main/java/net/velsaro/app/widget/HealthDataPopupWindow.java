package net.velsaro.app.widget;

import android.app.Activity;
import android.view.View;

import jk.tortavia.com.cn.R;

/**
 * The health data menu of the family page: sports, sleep, blood pressure, blood glucose.
 */
public class HealthDataPopupWindow extends FamilyPopupWindow {
	public HealthDataPopupWindow(Activity context, View.OnClickListener listener) {
		super(context, listener, R.layout.family_popup_data, R.id.family_ll_sports,
				R.id.family_ll_sleep, R.id.family_ll_bloodpressure, R.id.family_ll_bloodglucose);
	}
}
