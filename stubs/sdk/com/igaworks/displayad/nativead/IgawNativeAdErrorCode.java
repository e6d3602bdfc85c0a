// Plain stand-in for the IGAWorks display-ad SDK's IgawNativeAdErrorCode: a failure code and its message.
package com.igaworks.displayad.nativead;

public class IgawNativeAdErrorCode {
	/** No ad could be read (empty, broken or unexpected reply). */
	static final int UNKNOWN_EXCEPTION = 200;
	/** The native-ad server does not know the spot key. */
	static final int INVALID_SPOT_KEY = 1000;
	/** The request timed out. */
	static final int TIMEOUT = 5000;

	private final int errorCode;

	public IgawNativeAdErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		switch (errorCode) {
			case INVALID_SPOT_KEY:
				return "Invalid spot key";
			case TIMEOUT:
				return "Request timed out";
			default:
				return "Unknown exception";
		}
	}
}
