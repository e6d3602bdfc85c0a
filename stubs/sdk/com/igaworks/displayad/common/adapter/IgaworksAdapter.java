// Plain stand-in for the IGAWorks display-ad SDK's adapter of its own network (IGAW): the SDK is
// bundled with the app, so its network is always there and ready to serve.
package com.igaworks.displayad.common.adapter;

public class IgaworksAdapter implements MediationAdapter {
	@Override
	public void checkValidMediation() {
	}
}
