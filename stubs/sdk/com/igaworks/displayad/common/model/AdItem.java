// Plain stand-in for the IGAWorks display-ad SDK's AdItem: one ad (or mediation entry) of an ad response.
package com.igaworks.displayad.common.model;

public class AdItem {
	private final int code;

	/** code: the ad network's code (AdNetwork.AdNetworkType.fromCode). */
	public AdItem(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
