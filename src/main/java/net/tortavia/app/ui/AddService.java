package net.tortavia.app.ui;

import android.app.Activity;
import android.os.Bundle;

import jk.tortavia.com.cn.R;

/**
 * Adding a service for the member "userid"; going back reports RESULT_OK.
 */
public class AddService extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
		setResult(RESULT_OK);
	}
}
