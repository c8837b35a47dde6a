// Stand-in for the Huawei IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status, String message) {
        super(status.getStatusCode() + ": " + message);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
