// Stand-in for the Huawei IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
