package net.tortavia.app;

/**
 * A failed call to the back end: code is the HTTP status, or 0 when the network or the reply
 * failed.
 */
public class AppException extends Exception {
	private final int code;

	public AppException(int code, Throwable cause) {
		super(code == 0 ? "request failed" : "HTTP " + code, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
