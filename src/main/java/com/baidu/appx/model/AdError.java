package com.baidu.appx.model;

/**
 * An error code with its message, as reported by the connection and the protocol parser.
 */
public class AdError {
	public int code;
	public String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public static AdError create(int code, String message) {
		return new AdError(code, message);
	}

	@Override
	public String toString() {
		return "<AdError: code = " + code + ", message = " + message + ">";
	}
}
