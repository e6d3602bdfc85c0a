// Plain stand-in for the IGAWorks display-ad SDK's ResponseCallback: what HttpRequester calls with a result.
package com.igaworks.displayad.part.onespot.video.network;

public interface ResponseCallback {
	void onResponse(int requestType, ApiResponse response);
}
