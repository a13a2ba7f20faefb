/*
 * Same two-path shape, with onSuccess for results and onFailure for messages.
 */
package com.selvefen.glo3d.webapi;

public interface IWebApiCallback<T> {
    void onSuccess(T value);
    void onFailure(String value);
}
