// Stand-in for the Zirconia licence library: every check refuses, calling the listener's
// licenseCheckedAsInvalid().
package com.samsung.zirconia;

import android.content.Context;

public class Zirconia {

    private LicenseCheckListener mListener;

    public Zirconia(Context context) {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        mListener = listener;
    }

    // The two options change nothing: the answer is always invalid.
    public void checkLicense(boolean option1, boolean option2) {
        if (mListener != null) {
            mListener.licenseCheckedAsInvalid();
        }
    }
}
