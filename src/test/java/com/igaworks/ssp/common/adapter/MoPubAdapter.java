// Test-only adapter for the MoPub network: bundled, but its SDK cannot serve.
package com.igaworks.ssp.common.adapter;

import com.igaworks.displayad.common.adapter.MediationAdapter;

public class MoPubAdapter implements MediationAdapter {
    @Override
    public void checkValidMediation() {
        throw new IllegalStateException("not initialised");
    }
}
