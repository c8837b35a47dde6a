// Stand-in for the Samsung IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Code 0 is success.
 */
public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
