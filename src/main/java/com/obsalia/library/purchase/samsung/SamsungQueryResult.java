/*
 * Carries the product details from a Samsung query and renders them for the caller as one
 * §-separated line, or as the base format on failure.
 */
package com.obsalia.library.purchase.samsung;

import com.obsalia.library.purchase.QueryResult;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.List;

public class SamsungQueryResult extends QueryResult {
    private List<ProductVo> productInfoList;

    public SamsungQueryResult(boolean success, int code, String message) {
        super(success, code, message);
    }

    /**
     * Success form; it chains to the base constructor with success true and code 0.
     */
    public SamsungQueryResult(List<ProductVo> productInfoList) {
        this(true, 0, "Products fetched successfully.");

        this.productInfoList = productInfoList;
    }

    @Override
    public String toString() {
        if (!success) {
            return super.toString();
        }

        StringBuilder sb = new StringBuilder(100);

        // Each product adds id, price and currency after a leading 1, so two products give
        // "1§id1§price1§cur1§id2§price2§cur2".
        sb.append(1);

        for (ProductVo product : productInfoList) {
            sb.append("\u00a7");
            sb.append(product.getItemId());
            sb.append("\u00a7");
            sb.append(product.getItemPrice());
            sb.append("\u00a7");
            sb.append(product.getCurrencyCode());
        }

        return sb.toString();
    }
}
