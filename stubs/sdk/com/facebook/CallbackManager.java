// Stand-in for the Facebook SDK's CallbackManager (not served here). In the SDK it routes the
// result of a Facebook screen back to the registered callbacks; these stand-ins start no such
// screen, so no activity result is ever theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
