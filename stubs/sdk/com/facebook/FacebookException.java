// Stand-in for the Facebook SDK's FacebookException (not served here): the error a callback gets.
package com.facebook;

public class FacebookException extends RuntimeException {
}
