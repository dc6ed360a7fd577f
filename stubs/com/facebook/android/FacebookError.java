// Stand-in for the Facebook library's error: a failure reported by the Facebook service. No
// session ever exists here, so none is ever raised.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
