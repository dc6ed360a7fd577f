// Stand-in for the Zirconia licence library's listener: how a licence check reports its answer.
package com.samsung.zirconia;

public interface LicenseCheckListener {

    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
