package net.velsaro.app.common;

public class StringUtils {
	/** True for null, "" and blanks only. */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}
}
