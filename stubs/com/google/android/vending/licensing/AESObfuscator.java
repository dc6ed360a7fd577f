// Stand-in for the licensing library's obfuscator of stored answers: nothing is ever stored, so
// it keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
