/*
 * Shows a member's step count, distance, calories and a time string taken from a JSON object.
 * newInstance stores the JSON text as an argument, onCreate parses it, and onCreateView fills the
 * views only when code is 0. changeData swaps in a new object later and writes "--" into every
 * field when the object is null or its code is not 0.
 */
package net.velsaro.app.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jk.tortavia.com.cn.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentShuifen extends Fragment {
	private TextView tvSteps;
	private TextView tvDistance;
	private TextView tvKcal;
	private TextView tvTime;
	private JSONObject dataObject;
	private Context context;
	
	public static FragmentShuifen newInstance(String dataString){
		FragmentShuifen fbp = new FragmentShuifen();
        Bundle b = new Bundle();
        b.putString("arguments", dataString);
        fbp.setArguments(b);
        return fbp;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing argument or bad JSON leaves dataObject null, so the views keep their
			// layout text.
			dataObject = new JSONObject(getArguments().getString("arguments"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		View v = inflater.inflate(R.layout.my_family_sports, null);
		tvTime = (TextView) v.findViewById(R.id.family_sports_tv_time);
		tvSteps = (TextView) v.findViewById(R.id.family_sports_tv_steps);
		tvDistance = (TextView) v.findViewById(R.id.family_sports_tv_distance);
		tvKcal = (TextView) v.findViewById(R.id.family_sports_tv_kcal);
		
		context.getResources();
			// A missing code reads as -1, so only an explicit 0 fills the fields.
			if (dataObject != null && dataObject.optInt("code", -1) == 0) {
				int steps = dataObject.optInt("bushu", 0);
				int target = dataObject.optInt("target", 0);
				double distance = dataObject.optDouble("distance", 0);
				double kcal = dataObject.optDouble("kcal", 0);
				tvSteps.setText(steps + "");
				// One decimal place, so 3.456 km is shown as "3.5".
				tvDistance.setText(String.format("%1.1f", distance));
				tvKcal.setText(String.format("%1.1f", kcal));
				tvTime.setText(dataObject.optString("time"));
			} 
		return v;
	}
	
	/**
	 * Needs onCreateView to have run first, since it uses context and the bound views.
	 */
	public void changeData(JSONObject newData){
		dataObject = newData;
		context.getResources();
			if (dataObject != null && dataObject.optInt("code", -1) == 0) {
				int steps = dataObject.optInt("bushu", 0);
				int target = dataObject.optInt("target", 0);
				double distance = dataObject.optDouble("distance", 0);
				double kcal = dataObject.optDouble("kcal", 0);
				tvSteps.setText(steps + "");
				tvDistance.setText(String.format("%1.1f", distance));
				tvKcal.setText(String.format("%1.1f", kcal));
				tvTime.setText(dataObject.optString("time"));
			} else{
				tvSteps.setText("--");
				tvDistance.setText("--");
				tvKcal.setText("--");
				tvTime.setText("--");
			}
	}
}
