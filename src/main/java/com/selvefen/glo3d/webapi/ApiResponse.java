/*
 * Reply body for requestForReviewFreeCredits, filled from JSON by field name.
 */
package com.selvefen.glo3d.webapi;

public class ApiResponse {
    public boolean isSuccessful;
    public String error;
    public String message;

}
