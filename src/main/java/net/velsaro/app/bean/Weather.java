package net.velsaro.app.bean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import jk.tortavia.com.cn.R;

/**
 * One day's forecast of a city, and the cities that can be chosen: province -> city -> 9-digit
 * city code, read in order from cities.txt beside this class ("province city code" a line).
 */
public class Weather {
	public static Map<String, Map<String, Integer>> map = new LinkedHashMap<String, Map<String, Integer>>();

	static {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					Weather.class.getResourceAsStream("cities.txt"), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 3) {
					if (!map.containsKey(parts[0])) {
						map.put(parts[0], new LinkedHashMap<String, Integer>());
					}
					map.get(parts[0]).put(parts[1], Integer.valueOf(parts[2]));
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public String city;
	public String temp1;
	public String temp2;
	public String weather1;
	public String wind1;
	public String fl1;
	public String img1;

	/** "0" sunny, "1" and "2" cloudy, anything else rain. */
	public static int getImageResid(String img1) {
		if ("0".equals(img1)) {
			return R.drawable.weather_sunny;
		}
		if ("1".equals(img1) || "2".equals(img1)) {
			return R.drawable.weather_cloudy;
		}
		return R.drawable.weather_rain;
	}
}
