// Plain stand-in for the IGAWorks display-ad SDK's ApiResponse: what HttpRequester hands its callbacks.
package com.igaworks.displayad.part.onespot.video.network;

public class ApiResponse {
	private boolean failed;
	private String responseData = "";
	private boolean installed;
	private boolean preMode;
	private String query;

	/** True when the request timed out. */
	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	/** The reply body; "" when nothing was read. */
	public String getResponseData() {
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public void setPreMode(boolean preMode) {
		this.preMode = preMode;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
