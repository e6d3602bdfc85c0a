/*
 * Tests MediationUtil's checks on where an AdResponse or a NativeAd keeps its ads, either in its
 * direct list or in Mediation items. It also tests the filter that removes mediation items whose
 * network adapter cannot serve. All model objects are built in memory, so plain JUnit runs it with
 * no Android runtime.
 */
package com.igaworks.displayad.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.igaworks.displayad.common.model.AdItem;
import com.igaworks.displayad.common.model.AdResponse;
import com.igaworks.displayad.common.model.Mediation;
import com.igaworks.displayad.nativead.NativeAd;

import java.util.ArrayList;

import org.junit.Test;

public class MediationUtilTest {
    /**
     * Builds one AdItem per network code, in the order given, so the contents of a list can be
     * read straight from the call.
     */
    private static ArrayList<AdItem> items(int... codes) {
        ArrayList<AdItem> items = new ArrayList<>();
        for (int code : codes) {
            items.add(new AdItem(code));
        }
        return items;
    }

    @Test
    public void checksTellWhereAResponseHoldsItsAds() {
        // A null response and a response whose two lists are both empty each count as having no
        // content.
        assertTrue(MediationUtil.isAdContentEmpty(null));
        assertTrue(MediationUtil.isAdContentEmpty(new AdResponse(items(), new Mediation(items()))));

        AdResponse direct = new AdResponse(items(1), null);
        assertTrue(MediationUtil.hasAdContent(direct));
        assertTrue(MediationUtil.hasAdList(direct));
        assertFalse(MediationUtil.hasMediationItems(direct));

        AdResponse mediated = new AdResponse(null, new Mediation(items(2)));
        assertTrue(MediationUtil.hasAdContent(mediated));
        assertFalse(MediationUtil.hasAdList(mediated));
        assertTrue(MediationUtil.hasMediationItems(mediated));

        // The native ad's own list is empty but its Mediation holds an item, so hasNativeAds and
        // hasNativeItems must disagree.
        NativeAd nativeAd = new NativeAd(new ArrayList<>(), new Mediation(items(1)));
        assertFalse(MediationUtil.hasNativeAds(nativeAd));
        assertTrue(MediationUtil.hasNativeItems(nativeAd));
    }

    @Test
    public void filteringKeepsOnlyNetworksWhoseAdapterIsBundledAndServes() {
        // IGAW, ADMOB, FAN, IGAW, unknown, MOPUB: the SDK's own IGAW adapter is bundled; MoPub's
        // (a test class) is bundled but cannot serve
        AdResponse response = new AdResponse(null, new Mediation(items(1, 2, 4, 1, 99, 6)));
        // The filter changes the response in place, so the surviving items are read back from its
        // Mediation; both code-1 items stay, in their original order, which shows that duplicates
        // are not merged.
        MediationUtil.filterImportedSdks(response);
        ArrayList<AdItem> left = response.getMediation().getItems();
        assertEquals(2, left.size());
        assertEquals(1, left.get(0).getCode());
        assertEquals(1, left.get(1).getCode());
    }
}
