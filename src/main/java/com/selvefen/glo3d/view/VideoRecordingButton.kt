/*
 * A CardView control that inflates three image buttons and runs a small recording state machine
 * over RecordingStatus, reporting each change to one optional listener. Taps on the start/stop
 * button move the state from Off to Requested, from Requested back to Off, or from On, Pause or
 * Resume to Off with a collapse. Taps on pause/resume switch between Pause and Resume. A tap never
 * sets On; the owner calls autoStartRecording for that, and autoStopRecording or prepare to return
 * to Off. Collapsed, only ivRep shows; expanded, pause/resume and start/stop show.
 */
package com.selvefen.glo3d.view

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.socialvid.video.renderutils.RecordingStatus
import com.selvefen.glo3d.utils.extension.ToPx

class VideoRecordingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : CardView(context, attrs, defStyleAttr) {

    /**
     * Visible only in the collapsed state; collapse and expand switch its visibility.
     */
    private lateinit var ivRep: ImageView
    private lateinit var ivPauseResume: ImageView
    private lateinit var ivStopStart: ImageView
    private lateinit var buttonsContainer: LinearLayout
    /**
     * Starts Off and changes only in the click handlers and in autoStartRecording,
     * autoStopRecording and prepare.
     */
    private var mRecordingStatus = RecordingStatus.Off
    /**
     * Holds at most one listener, which setListener replaces; while it is null, state changes
     * happen silently.
     */
    private var mListener: ((RecordingStatus) -> Unit)? = null

    init {
        // Attaching to this card is what lets the findViewById calls below find the children.
        LayoutInflater.from(context).inflate(R.layout.recording_buttons, this, true)
        buttonsContainer = findViewById(R.id.buttons_container)
        ivPauseResume = findViewById(R.id.iv_pause_resume)
        ivStopStart = findViewById(R.id.iv_stop_start)
        ivRep = findViewById(R.id.iv_rep)

        // In the collapsed state ivRep stands in for the start/stop button
        ivRep.setOnClickListener {
            // Reuses the start/stop handler, so a tap on the collapsed button follows the same
            // transitions.
            ivStopStart.performClick()
        }

        ivStopStart.setOnClickListener {
            when (mRecordingStatus) {
                // The icon is reset and the collapse started before the listener hears Off.
                RecordingStatus.On, RecordingStatus.Pause, RecordingStatus.Resume -> {
                    mRecordingStatus = RecordingStatus.Off
                    ivStopStart.setImageResource(R.drawable.ic_record_red_24dp)
                    collapse()
                    mListener?.invoke(mRecordingStatus)
                }
                RecordingStatus.Off -> {
                    // Announces only a request; On is set later, when the owner calls
                    // autoStartRecording.
                    mRecordingStatus = RecordingStatus.Requested
                    mListener?.invoke(mRecordingStatus)
                }
                RecordingStatus.Requested -> {
                    // A second tap while a request is pending cancels it and leaves the icons and
                    // width as they are.
                    mRecordingStatus = RecordingStatus.Off
                    mListener?.invoke(mRecordingStatus)
                }
                else -> {
                }
            }
        }

        ivPauseResume.setOnClickListener {
            // Every state other than Pause leads to Pause.
            if (mRecordingStatus == RecordingStatus.Pause) {
                ivPauseResume.setImageResource(R.drawable.ic_pause_gray_24dp)
                mRecordingStatus = RecordingStatus.Resume
                mListener?.invoke(mRecordingStatus)
            } else {
                // While paused, the icon shows the record image, because the next tap resumes.
                ivPauseResume.setImageResource(R.drawable.ic_record_red_24dp)
                mRecordingStatus = RecordingStatus.Pause
                mListener?.invoke(mRecordingStatus)
            }
        }

        // Must run after the lookups above, since it writes the children's layoutParams.
        initAttrs(attrs)
    }

    fun setListener(listener: (RecordingStatus) -> Unit) {
        mListener = listener
    }

    private fun initAttrs(attrs: AttributeSet?) {
        try {
            val attributes = context.obtainStyledAttributes(
                attrs, R.styleable.VideoRecordingButton)

            // Falls back to 56 converted by ToPx when vrb_size is absent.
            val size = attributes.getDimensionPixelSize(R.styleable.VideoRecordingButton_vrb_size, 56f.ToPx(context).toInt())
            buttonsContainer.layoutParams.height = size
            // The row is 2.286 times the button size, so a size of 56 px gives a 128 px wide row.
            buttonsContainer.layoutParams.width = (2.286 * size).toInt()
            ivRep.layoutParams.width = size
            ivRep.layoutParams.height = size
            ivPauseResume.layoutParams.width = size
            ivPauseResume.layoutParams.height = size
            ivStopStart.layoutParams.width = size
            ivStopStart.layoutParams.height = size

            attributes.recycle()
        } catch (e: Exception) {
        }
    }

    // Parses android:layout_height from the raw attributes into pixels or a LayoutParams constant
    private fun getHeightAsInt(attrs: AttributeSet?): Int {
        // A null attrs or a missing attribute falls through to WRAP_CONTENT at the end.
        val attribute = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height")
        return attribute?.let {
            when (it) {
                "match_parent" -> LayoutParams.MATCH_PARENT
                "wrap_content" -> LayoutParams.WRAP_CONTENT
                else -> if (it.endsWith("p")) {
                    // For example, "16dp" becomes 16 dp converted with the system display metrics.
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            it.removeSuffix("dp").removeSuffix("dip").toFloat(),
                            Resources.getSystem().displayMetrics
                    ).toInt()
                } else if (it.endsWith("px")) {
                    // Values ending in "px" are parsed as whole pixels; bare numbers are parsed as
                    // they are below.
                    it.removeSuffix("px").toInt()
                } else {
                    it.toInt()
                }
            }
        } ?: LayoutParams.WRAP_CONTENT
    }

    private fun expand() {
        val initialWidth = this.width
        // Grows to three times the current width: a 56 px card widens by 112 px, to 168 px.
        val distanceToExpand = 2 * this.width
        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Each frame writes the new width and requests layout; willChangeBounds returning
                // true marks the animation as resizing the view.
                this@VideoRecordingButton.layoutParams.width =
                    (initialWidth + distanceToExpand * interpolatedTime).toInt()
                this@VideoRecordingButton.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // The duration in milliseconds equals the pixel distance, so 112 px takes 112 ms.
        a.duration = distanceToExpand.toLong()
        this.startAnimation(a)
        // Visibility switches at once, not when the animation ends.
        ivRep.visibility = GONE
        ivPauseResume.visibility = VISIBLE
        ivStopStart.visibility = VISIBLE
    }

    fun collapse() {
        val initialWidth = this.measuredWidth
        // Shrinks to the width of the start/stop button, read before it is hidden; a card already
        // that narrow or narrower is left unchanged.
        val distanceToCollapse = initialWidth - ivStopStart.width
        if (distanceToCollapse <= 0) return

        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                this@VideoRecordingButton.layoutParams.width =
                    (initialWidth - distanceToCollapse * interpolatedTime).toInt()
                this@VideoRecordingButton.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }

        }

        a.duration = distanceToCollapse.toLong()
        this.startAnimation(a)
        ivRep.visibility = VISIBLE
        ivPauseResume.visibility = GONE
        ivStopStart.visibility = GONE
    }

    fun autoStartRecording() {
        // Unlike the tap path, this sets On directly and notifies the listener before the icons
        // change and the card expands.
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

    fun prepare() {
        // Goes through the overridden setEnabled so the children are enabled too; the listener is
        // not told of this reset to Off.
        isEnabled = true
        mRecordingStatus = RecordingStatus.Off
        ivStopStart.setImageResource(R.drawable.ic_record_red_24dp)
        collapse()
    }

    override fun setEnabled(enabled: Boolean) {
        // View.setEnabled does not cascade to children, so each of the three buttons is set here.
        super.setEnabled(enabled)
        ivRep.isEnabled = enabled
        ivPauseResume.isEnabled = enabled
        ivStopStart.isEnabled = enabled
    }
}
