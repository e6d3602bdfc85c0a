// Plain stand-in for the IGAWorks display-ad SDK's AdNetwork: the ad networks a mediation item can name.
package com.igaworks.displayad.common;

public class AdNetwork {
	public enum AdNetworkType {
		IGAW(1, "IGAW"),
		ADMOB(2, "ADMOB"),
		FACEBOOK_AD(3, "FACEBOOK_AD"),
		FAN(4, "FAN"),
		FAN_NATIVE(5, "FAN_NATIVE"),
		MOPUB(6, "MOPUB"),
		// 알 수 없는 코드: 어댑터가 없으므로 미디에이션 목록에서 빠진다.
		UNKNOWN(-1, "UNKNOWN");

		private final int code;
		private final String name;

		AdNetworkType(int code, String name) {
			this.code = code;
			this.name = name;
		}

		public static AdNetworkType fromCode(int code) {
			for (AdNetworkType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return UNKNOWN;
		}

		public String getName() {
			return name;
		}
	}
}
