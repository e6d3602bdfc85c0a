// Plain stand-in for the IGAWorks display-ad SDK's AdResponse: the direct ads and the mediation block.
package com.igaworks.displayad.common.model;

import java.util.ArrayList;

public class AdResponse {
	private final ArrayList<AdItem> adItems;
	private final Mediation mediation;

	public AdResponse(ArrayList<AdItem> adItems, Mediation mediation) {
		this.adItems = adItems;
		this.mediation = mediation;
	}

	public ArrayList<AdItem> getAdItems() {
		return adItems;
	}

	public Mediation getMediation() {
		return mediation;
	}
}
