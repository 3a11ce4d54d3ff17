package com.evvivik.v2015.pay;

/**
 * Part of the billing stand-in (see RecoveryClient): a purchase, whose developer payload is the
 * path of the saved selection it pays for.
 */
public class PayOrder {
    private final String tag;
    private final String path;
    private final String productType;

    public PayOrder(String tag, String path, String productType) {
        this.tag = tag;
        this.path = path;
        this.productType = productType;
    }

    public String getTag() {
        return tag;
    }

    public String getPath() {
        return path;
    }

    public String getProductType() {
        return productType;
    }
}
