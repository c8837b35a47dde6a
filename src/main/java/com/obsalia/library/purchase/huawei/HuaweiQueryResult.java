/*
 * Query outcome whose toString flattens the fetched products into one §-separated line, with
 * product id, price and currency for each product.
 */
package com.obsalia.library.purchase.huawei;

import com.obsalia.library.purchase.QueryResult;
import com.huawei.hms.iap.entity.ProductInfo;

import java.util.List;

public class HuaweiQueryResult extends QueryResult {
    private List<ProductInfo> productInfoList;

    public HuaweiQueryResult(boolean success, int code, String message) {
        super(success, code, message);
    }

    public HuaweiQueryResult(List<ProductInfo> productInfoList) {
        this(true, 0, "Products fetched successfully.");
        this.productInfoList = productInfoList;
    }

    @Override
    public String toString() {
        if (!success)
            return super.toString();

        StringBuilder sb = new StringBuilder(100);
        sb.append(success ? "1" : "0");
        for (ProductInfo productInfo : productInfoList) {
            sb.append("\u00a7");
            sb.append(productInfo.getProductId()).append("\u00a7").append(productInfo.getOriginalMicroPrice() / 1000000F).append("\u00a7").append(productInfo.getCurrency());
        }
        return  sb.toString();
    }
}
