// Stand-in for the Facebook SDK's LoginResult (not served here): what a sign-in callback gets.
package com.facebook.login;

public class LoginResult {
}
