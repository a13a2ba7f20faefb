/*
 * Carries a list of packs as a JSON argument, keeps a position in it and shows the image whose
 * file number the pack holds, labelled with its order plus one. Buttons and horizontal drags on
 * the image move the position through next() and previous(). Retake puts the shown pack's order in
 * the button's tag before calling its listener, while retake-all and done only close and notify. A
 * shared per-gesture flag keeps one drag from stepping twice across onScroll and onFling.
 */
package com.selvefen.glo3d.automotive.capture.dialogs

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.gson.reflect.TypeToken
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager

/**
 * Previews the captured packs one at a time; packs not captured are skipped when
 * stepping in either direction.
 */
class PreviewMultiImageDialog() : DialogFragment() {

    /**
     * The packs and the start index travel in the arguments, so the system can rebuild a shown
     * preview through the no-argument constructor; the click listeners are not kept, so its
     * buttons then only close it.
     */
    constructor(files0: ArrayList<OEPack>, startFromIndex: Int) : this() {
        // The list is stored as a JSON string and parsed back lazily into images.
        arguments = Bundle().apply {
            putString("files", JsonUtil.toJson(files0))
            putInt("startFromIndex", startFromIndex)
        }
    }

    /**
     * Lazy because a context exists only once the fragment is attached.
     */
    private val saveMgr by lazy { SaveManager(requireContext()) }
    private val startFromIndex: Int get() = requireArguments().getInt("startFromIndex")

    /**
     * Set to startFromIndex in onViewCreated and then advanced by next(), so the first image shown
     * is the first captured pack after startFromIndex; startFromIndex -1 starts the search at
     * index 0.
     */
    private var currentIndex = -1

    private lateinit var tvImageIndex: TextView
    private lateinit var img: ImageView
    private lateinit var loading: View
    private lateinit var previous: ImageView
    private lateinit var next: ImageView
    private lateinit var retake: View
    private lateinit var retakeAll: View
    private lateinit var done: View
    var retakeClickListener: View.OnClickListener? = null
    var retakeAllClickListener: View.OnClickListener? = null
    var doneClickListener: View.OnClickListener? = null

    /**
     * Both thresholds are in raw pixels (per second for velocity), so they are not scaled to
     * screen density.
     */
    private val SWIPE_MIN_DISTANCE = 200
    private val SWIPE_THRESHOLD_VELOCITY = 200

    private val images: List<OEPack> by lazy {
        // The TypeToken keeps the element type so the JSON parses into OEPack items; parsing
        // happens once, on first access.
        JsonUtil.getPacks(requireArguments().getString("files"), object : TypeToken<ArrayList<OEPack>>() {}.type)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        return inflater.inflate(R.layout.dialog_preview_multi_image, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawableResource(R.color.black)
        dialog?.setCancelable(false)
        currentIndex = startFromIndex
        tvImageIndex = view.findViewById(R.id.tv_image_index)
        img = view.findViewById(R.id.iv)
        loading = view.findViewById(R.id.loading_view)
        previous = view.findViewById(R.id.iv_previous)
        next = view.findViewById(R.id.iv_next)
        retake = view.findViewById(R.id.btn_retake)
        retakeAll = view.findViewById(R.id.btn_retake_all)
        done = view.findViewById(R.id.btn_done)
        val gesturedetector = GestureDetector(requireContext(), GestureListener())
        // Returning true claims every touch on the image, so the detector receives the whole
        // gesture from down to up.
        img.setOnTouchListener { v, event ->
            gesturedetector.onTouchEvent(event)
            true
        }
        previous.setOnClickListener { previous() }
        next.setOnClickListener { next() }
        retake.setOnClickListener { retake() }
        retakeAll.setOnClickListener { retakeAll() }
        done.setOnClickListener { done() }
        loading.visibility = View.GONE
        next()
    }

    private fun updateUI(pack: OEPack) {
        // The pack stores a file number; SaveManager maps it to a file whose path loads the
        // bitmap.
        val filename = saveMgr.getFileFromInt(pack.file).absolutePath
        val bitmap = saveMgr.getBitmap(filename)
        img.setImageBitmap(bitmap)
        // order counts from zero, so order 0 is labelled "1".
        tvImageIndex.text = (pack.order + 1).toString()
    }

    fun show(manager: FragmentManager) {
        dismiss(manager)
        super.show(manager, "multi_photo_preview")
    }

    fun dismiss(manager: FragmentManager) {
        val df = manager.findFragmentByTag("multi_photo_preview")
        df?.let { (it as DialogFragment).dismiss() }
    }

    // moves to the next captured image, wrapping around
    private fun next() {
        currentIndex++
        if (currentIndex >= images.size) currentIndex = 0
        // Uncaptured packs are skipped by calling again until a captured one is found.
        if (!images[currentIndex].isCaptured) {
            next()
        } else {
            updateUI(images[currentIndex])
        }
    }

    // moves to the previous captured image, wrapping around
    private fun previous() {
        currentIndex--
        if (currentIndex < 0) currentIndex = images.size - 1
        if (!images[currentIndex].isCaptured) {
            previous()
        } else {
            updateUI(images[currentIndex])
        }
    }

    private fun retake() {
        dismiss()
        // The listener reads the pack's order from the view's tag, not the list position.
        retake.tag = images[currentIndex].order
        retakeClickListener?.onClick(retake)
    }

    private fun retakeAll() {
        dismiss()
        retakeAllClickListener?.onClick(retakeAll)
    }

    private fun done() {
        dismiss()
        // The listener receives the next arrow's view, not the done button.
        doneClickListener?.onClick(next)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Cleared on each down, so each new drag can step once.
         */
        private var stepped = false

        override fun onDown(e: MotionEvent): Boolean {
            stepped = false
            return super.onDown(e)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Without the starting event no distance can be measured; the event is reported
            // handled without stepping.
            if (e1 == null) return true
            // Runs on every move event, but steps at most once per drag after it passes 200 px.
            if (stepped) return false
            // Compares total travel from the down point; e.g. down at x 600 and now at 350 is 250
            // px leftward, over 200, so previous() runs.
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE) { // right to left swipe
                stepped = true
                previous()
                return false
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE) { // left to right swipe
                stepped = true
                next()
                return false
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return true
            // A drag that already stepped in onScroll does not step again when it ends in a fling.
            if (stepped) return false
            // Needs both travel over 200 px and horizontal speed over 200 px/s; e.g. 300 px
            // leftward at 150 px/s steps nowhere.
            if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // right to left swipe
                previous()
                return false
            } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left to right swipe
                next()
                return false
            } else if (e1.y - e2.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // down to top swipe
                return false
            }
            return false
        }
    }
}
