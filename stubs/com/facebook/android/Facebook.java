// Stand-in for the Facebook library's session holder: there is no sign-in, so no session is ever
// valid.
package com.facebook.android;

public class Facebook {

    public Facebook(String appId) {
    }

    public boolean isSessionValid() {
        return false;
    }
}
