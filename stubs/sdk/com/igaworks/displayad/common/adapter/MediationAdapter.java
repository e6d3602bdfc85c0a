// Plain stand-in for the IGAWorks display-ad SDK's MediationAdapter: what each network's adapter does.
package com.igaworks.displayad.common.adapter;

public interface MediationAdapter {
	/** Throws when the network's SDK is bundled but cannot serve (MediationUtil then drops the item). */
	void checkValidMediation();
}
