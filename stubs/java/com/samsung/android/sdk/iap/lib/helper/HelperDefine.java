// Stand-in for the Samsung IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_PRODUCTION
    }
}
