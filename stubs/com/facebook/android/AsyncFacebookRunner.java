// Stand-in for the Facebook library's request runner: there is never a session, so logout has
// nothing to end and completes at once with an empty response; no request is ever sent.
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public interface RequestListener {

        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
    }

    public void logout(Context context, RequestListener listener) {
        // Completes at once, unlike the library, which logs out on a background thread first.
        listener.onComplete("", null);
    }
}
