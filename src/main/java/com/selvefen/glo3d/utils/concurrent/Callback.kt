/*
 * TaskRunner hands a task's result, which may be null, to onComplete on the main thread.
 */
package com.selvefen.glo3d.utils.concurrent

interface Callback<T> {
    fun onComplete(result: T?)
}
