/*
 * Generic callback: onResponse gets a result value, onFailure a message.
 */
package com.selvefen.glo3d.webapi;

public interface IRemoteCallback<T> {
    void onResponse(T value);
    void onFailure(String message);
}
