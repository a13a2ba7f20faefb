/*
 * A card view that shows either one record control or, when expanded, a stop control and a
 * pause/resume control, and reports each status change to a single listener. mRecordingStatus
 * holds the state, and the click handlers and public methods all read and write it. A tap on ivRep
 * is forwarded to ivStopStart, so both paths share one state machine. Starting by tap only moves
 * Off to Requested; the card widens only when autoStartRecording sets On. A stop tap,
 * autoStopRecording and prepare all return to Off and shrink the card.
 */
package com.selvefen.glo3d.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.socialvid.video.renderutils.RecordingStatus

class RecordingButton @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0) : CardView(context, attrs, defStyleAttr) {

    /**
     * Holds one listener; a later setListener replaces it, and while it is null status changes are
     * not reported.
     */
    private var mListener: ((RecordingStatus) -> Unit)? = null
    private var mRecordingStatus = RecordingStatus.Off
    private lateinit var buttonsContainer: FrameLayout
    private lateinit var ivPauseResume: ImageView
    private lateinit var ivStopStart: ImageView
    private lateinit var ivRep: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.recording_buttons, this)
        buttonsContainer = findViewById(R.id.buttons_container)
        ivPauseResume = findViewById(R.id.iv_pause_resume)
        ivStopStart = findViewById(R.id.iv_stop_start)
        ivRep = findViewById(R.id.iv_rep)

        // While collapsed only ivRep is visible, so its tap reuses the stop/start logic.
        ivRep.setOnClickListener {
            ivStopStart.performClick()
        }

        ivStopStart.setOnClickListener {
            when (mRecordingStatus) {
                // Only the status changes here; icons and width stay as they are until
                // autoStartRecording or another reset.
                RecordingStatus.Off -> {
                    mRecordingStatus = RecordingStatus.Requested
                    mListener?.invoke(mRecordingStatus)
                }
                RecordingStatus.Requested -> {
                    mRecordingStatus = RecordingStatus.Off
                    mListener?.invoke(mRecordingStatus)
                }
                // Any active state stops: the record icon is restored and the card shrinks before
                // the listener hears Off.
                RecordingStatus.Resume, RecordingStatus.Pause, RecordingStatus.On -> {
                    mRecordingStatus = RecordingStatus.Off
                    ivStopStart.setImageResource(R.drawable.ic_record_red_24dp)
                    collapse()
                    mListener?.invoke(mRecordingStatus)
                }
                else -> Unit
            }
        }

        ivPauseResume.setOnClickListener {
            // Any status other than Pause, Off included, switches to Pause and shows the record
            // icon.
            if (mRecordingStatus == RecordingStatus.Pause) {
                ivPauseResume.setImageResource(R.drawable.ic_pause_gray_24dp)
                mRecordingStatus = RecordingStatus.Resume
                mListener?.invoke(mRecordingStatus)
            } else {
                ivPauseResume.setImageResource(R.drawable.ic_record_red_24dp)
                mRecordingStatus = RecordingStatus.Pause
                mListener?.invoke(mRecordingStatus)
            }
        }
    }

    fun setListener(listener: (RecordingStatus) -> Unit) {
        mListener = listener
    }

    private fun expand() {
        val initialWidth = width
        // The card ends at three times its starting width: from 100 px it grows by 200 px over 200
        // ms, since the duration in ms equals the distance in pixels.
        val distanceToExpand = width * 2
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                layoutParams.width = (initialWidth + distanceToExpand * interpolatedTime).toInt()
                requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        animation.duration = distanceToExpand.toLong()
        startAnimation(animation)

        ivRep.visibility = View.GONE
        ivPauseResume.visibility = View.VISIBLE
        ivStopStart.visibility = View.VISIBLE
    }


    fun collapse() {
        // The card shrinks to the width of ivStopStart, which is read before that view is hidden
        // below: from 300 px with a 100 px control it takes 200 ms. If the card is already that
        // narrow or narrower, nothing changes.
        val initialWidth = measuredWidth
        val distanceToCollapse = initialWidth - ivStopStart.width

        if (distanceToCollapse <= 0) {
            return
        }

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                layoutParams.width = (initialWidth - distanceToCollapse * interpolatedTime).toInt()
                requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        animation.duration = distanceToCollapse.toLong()
        startAnimation(animation)

        // The views switch at once, while the width is still animating.
        ivRep.visibility = View.VISIBLE
        ivPauseResume.visibility = View.GONE
        ivStopStart.visibility = View.GONE
    }

    /**
     * The listener hears On before the icons change and the card widens.
     */
    fun autoStartRecording() {
        mRecordingStatus = RecordingStatus.On
        mListener?.invoke(mRecordingStatus)
        ivStopStart.setImageResource(R.drawable.ic_stop_gray_24dp)
        ivPauseResume.setImageResource(R.drawable.ic_pause_gray_24dp)
        expand()
    }

    fun autoStopRecording() {
        mRecordingStatus = RecordingStatus.Off
        mListener?.invoke(mRecordingStatus)
        ivStopStart.setImageResource(R.drawable.ic_record_red_24dp)
        collapse()
    }

    /**
     * Re-enables the card and resets to Off without notifying the listener.
     */
    fun prepare() {
        isEnabled = true
        mRecordingStatus = RecordingStatus.Off
        ivStopStart.setImageResource(R.drawable.ic_record_red_24dp)
        collapse()
    }
}
