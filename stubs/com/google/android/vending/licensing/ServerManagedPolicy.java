// Stand-in for the licensing library's server-managed policy: the server never grants a licence,
// so there is no answer to keep and no access to allow.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
