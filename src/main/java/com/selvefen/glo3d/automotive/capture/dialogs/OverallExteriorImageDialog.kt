/*
 * Shows one saved capture full screen with previous, retake and next controls, and hands each
 * press back to the caller through a listener after closing itself. The filename, index and total
 * come from the arguments bundle and set which controls show and whether the last button reads
 * NEXT or DONE. show() closes any preview already registered under the same tag before adding this
 * one. Once resumed, the volume keys press the next button.
 */
package com.selvefen.glo3d.automotive.capture.dialogs

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.SaveManager

class OverallExteriorImageDialog() : DialogFragment() {

    /**
     * The values travel in the arguments, so the system can rebuild a shown preview through the
     * no-argument constructor; the click listeners are not kept, so its buttons then only close
     * it.
     */
    constructor(filename: String, currentIndex: Int, totalCount: Int) : this() {
        arguments = Bundle().apply {
            putString("filename", filename)
            putInt("currentIndex", currentIndex)
            putInt("totalCount", totalCount)
        }
    }

    /**
     * These getters read the arguments on every access and throw if none were set; filename also
     * throws if its key is absent.
     */
    val filename: String get() = requireArguments().getString("filename")!!
    val currentIndex: Int get() = requireArguments().getInt("currentIndex")
    val totalCount: Int get() = requireArguments().getInt("totalCount")

    private lateinit var etTitle: EditText
    private lateinit var img: ImageView
    private lateinit var loading: View
    private var mSaveMgr: SaveManager? = null
    private lateinit var previous: View
    private lateinit var retake: View
    private lateinit var next: TextView
    /**
     * Each listener is read only at click time and gets the clicked view; left null, the button
     * only closes the preview.
     */
    var prevClickListener: View.OnClickListener? = null
    var nextClickListener: View.OnClickListener? = null
    var retakeClickListener: View.OnClickListener? = null
    private lateinit var ivHotspot: ImageView
    private lateinit var ivIsHidden: ImageView
    /**
     * Read only in onViewCreated, so it must be set before the view is created to have any effect.
     */
    var showPrevious = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title feature has to be requested before the window gets its content, which happens
        // after this view is returned.
        dialog!!.window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // With no parent the root's layout params are dropped; onStart makes the window fill the
        // screen instead.
        return inflater.inflate(R.layout.dialog_full_screen_image_view, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawableResource(R.color.black)
        // Back and outside touches do not close the preview, so only its buttons do.
        dialog?.setCancelable(false)
        mSaveMgr = SaveManager(requireContext())
        val bmp = mSaveMgr!!.getBitmap(filename)
        img = view.findViewById(R.id.iv)
        etTitle = view.findViewById(R.id.et_title)
        loading = view.findViewById(R.id.loading_view)
        previous = view.findViewById(R.id.btn_previous)
        retake = view.findViewById(R.id.btn_retake)
        next = view.findViewById(R.id.btn_next)
        ivHotspot = view.findViewById(R.id.iv_hotspot)
        ivIsHidden = view.findViewById(R.id.iv_hidden)
        // With currentIndex 0, previous is hidden; with showPrevious false it is hidden at every
        // index.
        previous.visibility = if (currentIndex <= 0 || !showPrevious) View.GONE else View.VISIBLE
        // With totalCount 5, index 4 gives DONE and index 3 gives NEXT; a totalCount of 0 also
        // gives DONE.
        next.text = if (currentIndex >= totalCount - 1) "DONE" else "NEXT"
        previous.setOnClickListener {
            dismiss()
            prevClickListener?.onClick(it)
        }
        retake.setOnClickListener {
            dismiss()
            retakeClickListener?.onClick(it)
        }
        next.setOnClickListener {
            dismiss()
            nextClickListener?.onClick(it)
        }
        // The shared layout's title field, markers, adjustment row and loading view are hidden,
        // leaving the image and three buttons.
        etTitle.visibility = View.GONE
        ivHotspot.visibility = View.GONE
        ivIsHidden.visibility = View.GONE
        view.findViewById<View>(R.id.ll_adjustment).visibility = View.GONE
        loading.visibility = View.GONE
        img.setImageBitmap(bmp)
    }

    fun show(manager: FragmentManager) {
        dismiss(manager)
        super.show(manager, "overall_photo_preview")
    }

    fun dismiss(manager: FragmentManager) {
        val df = manager.findFragmentByTag("overall_photo_preview")
        // The cast throws if a fragment that is not a DialogFragment holds this tag.
        df?.let { (it as DialogFragment).dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // Run in onStart, after the dialog's window exists, so the full-screen size is applied to
        // it.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onResume() {
        super.onResume()
        // volume keys act as the "next" button
        if (dialog != null) dialog!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only a key-down is consumed, which keeps the system from changing the volume;
                // key-ups and other keys return false and pass on.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Runs the same handler as a tap: the preview closes, then nextClickListener
                    // is called.
                    next.performClick()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }
}
