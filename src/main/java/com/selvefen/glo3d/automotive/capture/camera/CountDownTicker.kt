/*
 * Runs a countdown on the fragment's counter view, one step per second, and starts recording when
 * it reaches GO!.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.view.View

private class CountDownTicker(private val frag: AutomotiveVideoFrag): Runnable {

    override fun run() {
        // The tick after GO! hides the counter, resets it to 4 for the next run and stops
        // rescheduling.
        if ("GO!" == frag.tvCounter.text) {
            frag.tvCounter.post {
                frag.tvCounter.visibility = View.INVISIBLE
                frag.tvCounter.text = "4"
            }
            return
        }

        val count = frag.tvCounter.text.toString().toInt()

        frag.tvCounter.post {
            frag.tvCounter.visibility = View.VISIBLE
            frag.tvCounter.text = when (count > 1) {
                true -> (count - 1).toString()
                false -> "GO!"
            }
        }

        frag.tvCounter.alpha = 0f
        frag.tvCounter.scaleX = 0f
        frag.tvCounter.scaleY = 0f

        frag.tvCounter.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start()

        // Example: text 4 shows 3, then 2, then 1, and when the text read is 1, GO! is shown and
        // recording starts on the same tick.
        if (count == 1) {
            frag.activity?.runOnUiThread {
                frag.startRecordingVideo()
            }
        }

        frag.counterHandler?.postDelayed(this, 1000)
    }

}
