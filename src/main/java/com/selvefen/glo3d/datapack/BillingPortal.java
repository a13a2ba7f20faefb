/*
 * Plain holder of one url string, with an empty public constructor and no parsing or validity
 * check.
 */
package com.selvefen.glo3d.datapack;

public class BillingPortal {

    public String url;

    public BillingPortal() {
    }

}
