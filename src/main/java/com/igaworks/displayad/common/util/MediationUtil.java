/*
 * Checks ad responses and native ads for content, and prunes mediation items whose network adapter
 * cannot be loaded. The has* checks treat a null object, a null list and an empty list alike as no
 * content. filterImportedSdks maps each item's code to a network type and loads that type's
 * adapter class by name. It then builds the adapter through AdapterFactory and asks it to
 * validate. Any failure removes the item in place from the response's list.
 */
package com.igaworks.displayad.common.util;

import com.igaworks.displayad.common.AdNetwork.AdNetworkType;
import com.igaworks.displayad.common.adapter.AdapterFactory;
import com.igaworks.displayad.common.adapter.MediationAdapter;
import com.igaworks.displayad.common.model.AdItem;
import com.igaworks.displayad.common.model.AdResponse;
import com.igaworks.displayad.nativead.NativeAd;

import java.util.ArrayList;

public class MediationUtil {
	/**
	 * Four adapter names cover six network types, because FACEBOOK_AD, FAN and FAN_NATIVE share
	 * one; any other type, null included, yields an empty name.
	 */
	private static String getAdapterClassName(AdNetworkType adNetworkType) {
		String adapterClassName = "";
		if(adNetworkType == AdNetworkType.IGAW) {
			adapterClassName = "com.igaworks.displayad.common.adapter.IgaworksAdapter";
		} else if(adNetworkType == AdNetworkType.ADMOB) {
			adapterClassName = "com.igaworks.displayad.common.adapter.AdmobAdapter";
		} else if(adNetworkType == AdNetworkType.FACEBOOK_AD || adNetworkType == AdNetworkType.FAN || adNetworkType == AdNetworkType.FAN_NATIVE) {
			adapterClassName = "com.igaworks.displayad.common.adapter.FacebookAudienceNetworkAdapter";
		} else if(adNetworkType == AdNetworkType.MOPUB) {
			adapterClassName = "com.igaworks.ssp.common.adapter.MoPubAdapter";
		}
		
		return adapterClassName;
	}
	
	/**
	 * True when either the direct ad list or the mediation item list has at least one entry.
	 */
	public static boolean hasAdContent(final AdResponse adResponse) {
		if(adResponse == null) 
			return false;
		
		if( (adResponse.getAdItems() != null && adResponse.getAdItems().size() > 0) ||
				(adResponse.getMediation() != null && adResponse.getMediation().getItems() != null && adResponse.getMediation().getItems().size() > 0)){
			return true;
		}
		
		return false;
	}
	
	public static boolean hasNativeAds(final NativeAd nativeAd) {
		if(nativeAd == null) {
			return false;
		}
		
		
		if(nativeAd.getNativeAds() == null) {
			return false;
		}
		
		if(nativeAd.getNativeAds().size() > 0){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unlike hasNativeAds, this looks at the mediation items and catches any exception, logging it
	 * and returning false.
	 */
	public static boolean hasNativeItems(final NativeAd nativeAd) {
		try {
			if(nativeAd == null) {
				return false;
			}
			
			if(nativeAd.getMediation() == null) {
				return false;
			}
			
			ArrayList<AdItem> adItems = nativeAd.getMediation().getItems();
			if(adItems == null)
				return false;
			else
				if(adItems.size() > 0)
					return true;
				else
					return false;
			
		} catch(Exception e) {
			DebugLog.logException(Thread.currentThread(), e);
			return false;
		}
	}
	
	/**
	 * A plain negation, so a null response counts as empty.
	 */
	public static boolean isAdContentEmpty(final AdResponse adResponse) {
		return !hasAdContent(adResponse);
	}
	
	/**
	 * adItems 정보가 있는지 여부
	 */
	public static boolean hasAdList(AdResponse adResponse) {
		if(adResponse == null) {
			return false;
		}
		
		
		if(adResponse.getAdItems() == null) {
			return false;
		}
		
		if(adResponse.getAdItems().size() > 0){
			return true;
		}
			
		return false;
	}
	
	/**
	 * 
	 * AdResponse에 포함된 mediation items 정보가 있는지 여부
	 * @return mediation/items 정보가 있으면 true / 없으면 false
	 */
	public static boolean hasMediationItems(AdResponse adResponse) {
		try {
			if(adResponse == null) {
				return false;
			}
			
			if(adResponse.getMediation() == null) {
				return false;
			}
			
			ArrayList<AdItem> adItems = adResponse.getMediation().getItems();
			if(adItems == null)
				return false;
			else
				if(adItems.size() > 0)
					return true;
				else
					return false;
			
		} catch(Exception e) {
			DebugLog.logException(Thread.currentThread(), e);
			return false;
		}
	}

	public static void filterImportedSdks(AdResponse adResponse) {
		if(adResponse == null)
			return;
		
		if(adResponse.getMediation() == null) {
			return;
		}
		
		if(CollectionUtil.isEmpty(adResponse.getMediation().getItems())) {
			return;
		}
		
		
		
		ArrayList<AdItem> items = adResponse.getMediation().getItems();
		// Walks from the end, so removing index idx does not shift the items not yet visited.
		for(int idx = items.size() - 1; idx >=0; idx--) {
			AdItem item = items.get(idx);
			AdNetworkType adNetworkType = AdNetworkType.fromCode(item.getCode());
			try {
	            // An empty name makes forName throw ClassNotFoundException, which the Exception
	            // branch catches, so items of unlisted types are removed.
	            Class<?> adapterClass = Class.forName(getAdapterClassName(adNetworkType));
	            // The cast checks the factory's object against the named class; a mismatch throws
	            // ClassCastException and removes the item.
	            MediationAdapter adapter = (MediationAdapter)adapterClass.cast(AdapterFactory.create(adNetworkType));
	            adapter.checkValidMediation();
	            DebugLog.logInfo(Thread.currentThread(),String.format("Import SDK : %s , - %s", adNetworkType.getName(), getAdapterClassName(adNetworkType)));
			} catch (NoClassDefFoundError e) {
	            items.remove(idx);
	            DebugLog.logInfo(Thread.currentThread(),String.format("Not Import SDK : %s - %s ", adNetworkType.getName(), item.getCode()));
			} catch(Exception e) {
				items.remove(idx);
	            DebugLog.logInfo(Thread.currentThread(),String.format("Not Import SDK : %s - %s", adNetworkType.getName(), item.getCode()));
			}
		}
	}
}
