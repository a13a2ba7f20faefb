/*
 * Holds the service URLs used for web calls. The two patterns each take two %s values filled by
 * string formatting.
 */
package com.selvefen.glo3d.webapi;

public class WebApiConstant {

    public static final String BASE_URL = "";
    public static final String SERVICE_GLO = "https://service.example/";
    public static final String INVOICE_PATTERN = "http://service.example/invoice/%s/%s";
    public static final String FREE_PAYMENT_PATTERN = "https://service.example/paypalApp/braintree_sandbox?idToken=%s&membership=%s";
}
