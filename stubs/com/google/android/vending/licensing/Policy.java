// Stand-in for the licensing library's policy: the reasons a licence check gives with its answer.
package com.google.android.vending.licensing;

/**
 * Lacks the library's methods and LICENSED.
 */
public interface Policy {

    // The server says the user holds no licence for the app.
    int NOT_LICENSED = 1;

    // No answer could be had (e.g. no connection); the check may be tried again later.
    int RETRY = 2;
}
