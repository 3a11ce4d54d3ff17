package com.evvivik.v2015.pay;

import java.util.List;

/**
 * Part of the billing stand-in (see RecoveryClient): the owned orders a query found.
 */
public class Inventory {
    private final List<PayOrder> orders;

    Inventory(List<PayOrder> orders) {
        this.orders = orders;
    }

    public List<PayOrder> getOrders() {
        return orders;
    }
}
