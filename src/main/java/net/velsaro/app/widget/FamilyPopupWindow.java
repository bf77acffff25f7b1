package net.velsaro.app.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import jk.tortavia.com.cn.R;

/**
 * The "add" menu of the family page: add a member, invite, bind a device. 150dp wide, focusable,
 * dismissed by a touch outside.
 */
public class FamilyPopupWindow extends PopupWindow {
	public FamilyPopupWindow(Activity context, View.OnClickListener listener) {
		this(context, listener, R.layout.family_popup_add, R.id.family_ll_addperson,
				R.id.family_ll_invite, R.id.family_ll_binding);
	}

	FamilyPopupWindow(Activity context, View.OnClickListener listener, int layout, int... items) {
		super(LayoutInflater.from(context).inflate(layout, null),
				(int) (150 * context.getResources().getDisplayMetrics().density),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int id : items) {
			getContentView().findViewById(id).setOnClickListener(listener);
		}
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
	}
}
