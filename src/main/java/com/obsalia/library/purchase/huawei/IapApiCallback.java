/*
 * Delivers either a typed result or the exception from one asynchronous IAP call.
 */
package com.obsalia.library.purchase.huawei;

public interface IapApiCallback<T> {
    void onSuccess(T t);

    void onFail(Exception exception);
}
