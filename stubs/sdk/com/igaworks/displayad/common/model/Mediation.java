// Plain stand-in for the IGAWorks display-ad SDK's mediation block of an ad response: the networks to try.
package com.igaworks.displayad.common.model;

import java.util.ArrayList;

public class Mediation {
	private final ArrayList<AdItem> items;

	public Mediation(ArrayList<AdItem> items) {
		this.items = items;
	}

	public ArrayList<AdItem> getItems() {
		return items;
	}
}
