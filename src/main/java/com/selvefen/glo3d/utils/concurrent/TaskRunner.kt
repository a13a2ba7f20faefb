/*
 * Runs each Callable on one background thread, one at a time in the order they were submitted,
 * then posts the result to the main looper so the Callback runs on the UI thread.
 */
package com.selvefen.glo3d.utils.concurrent

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class TaskRunner {
    private val executor: Executor = Executors.newSingleThreadExecutor()
    private val handler: Handler = Handler(Looper.getMainLooper())

    fun <R> executeAsync(callable: Callable<R>, callback: Callback<R>) {
        executor.execute {
            val result = callable.call()
            handler.post { callback.onComplete(result) }
        }
    }
}
