// Stand-in for the Facebook SDK's Sharer (not served here): Sharer.Result is what a share callback
// gets on success.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
