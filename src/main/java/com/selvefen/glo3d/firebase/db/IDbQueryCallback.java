package com.selvefen.glo3d.firebase.db;

/**
 * Firebase database operation callback
 *
 * @param <T> data returned in case the query is successful
 */

public interface IDbQueryCallback<T> {
    /**
     * Called when the operation succeeds, with its result.
     */
    void onResponse(T data);

    /**
     * Receives the error in place of data.
     */
    void onFailure(DbException e);
}
