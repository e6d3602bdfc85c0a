// Test stand-in for the IGAWorks network's mediation adapter: being on the class path makes that network count as bundled.
package com.igaworks.displayad.common.adapter;

public class IgaworksAdapter implements MediationAdapter {
    /** Set by a test: the network's SDK is bundled but cannot serve. */
    public static boolean broken;

    @Override
    public void checkValidMediation() {
        if (broken) {
            throw new IllegalStateException("not initialised");
        }
    }
}
