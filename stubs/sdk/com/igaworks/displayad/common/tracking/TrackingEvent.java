// Plain stand-in for the IGAWorks display-ad SDK's TrackingEvent: the kinds of tracking calls.
package com.igaworks.displayad.common.tracking;

public class TrackingEvent {
	public enum Kind {
		IMPRESSION
	}
}
