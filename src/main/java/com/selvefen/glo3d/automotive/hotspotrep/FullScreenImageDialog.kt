/*
 * Shows one hotspot photo full screen, where three seek bars adjust glo, sharpness and brightness
 * and the user can edit the hotspot's title and hidden flag. When the view is created it copies
 * the photo to a scratch file, shows the original, sets the glo bar from stored settings and
 * starts a filter run. Each run goes through AdjustmentTask on a TaskRunner, and its bitmap comes
 * back through onAdjustmentDone. The buttons stay disabled from onAdjustmentStart until then. Next
 * renames the scratch file over the original, saves a custom title and then calls the host's
 * listener; the volume keys press Next whenever it is enabled.
 */
package com.selvefen.glo3d.automotive.hotspotrep

import android.graphics.Bitmap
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
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar

import java.io.File

/**
 * The host must be an HSAttachmentActivity, because ctx casts the activity to that type and reads
 * the current hotspot and the prev/next state from it.
 */
class FullScreenImageDialog() : DialogFragment(), IAdjustmentCallback, IVolumeButtonListener {

    /**
     * The file name travels in the arguments, so the system can rebuild a shown preview through
     * the no-argument constructor; the click listeners are not kept, so its buttons then only
     * close it.
     */
    constructor(filename: String) : this() {
        arguments = Bundle().apply { putString("filename", filename) }
    }

    /**
     * Throws if the dialog is detached or is hosted by any other activity type.
     */
    val ctx: HSAttachmentActivity get() = requireActivity() as HSAttachmentActivity
    /**
     * The `!!` throws when there is no "filename" argument, for example when the no-argument
     * constructor is used directly.
     */
    val filename: String get() = requireArguments().getString("filename")!!

    private lateinit var mSaveMgr: SaveManager
    /**
     * Path of the scratch copy that Next renames over filename.
     */
    private lateinit var tmpFile: String

    private lateinit var img: ImageView
    private lateinit var etTitle: EditText
    private lateinit var next: TextView
    private lateinit var previous: View
    private lateinit var retake: View
    private lateinit var loading: View
    private lateinit var ivIsHidden: ImageView
    private lateinit var ivHotspot: ImageView

    /**
     * These are set by the caller after construction, and each one runs only after the dialog has
     * dismissed itself.
     */
    var nextClickListener: View.OnClickListener? = null
    var prevClickListener: View.OnClickListener? = null
    var retakeClickListener: View.OnClickListener? = null
    private lateinit var dssbAdjustGlo: DoubleSideSeekBar
    private lateinit var dssbAdjustSharpness: DoubleSideSeekBar
    private lateinit var dssbAdjustBrightness: DoubleSideSeekBar
    /**
     * Together these two flags merge runs: if several seek bars are released during one run, only
     * one pending flag is set, so exactly one more run follows, reading the bars' latest values.
     */
    private var filterRunning = false
    private var filterPending = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireNotNull(dialog).run {
            window?.run {
                requestFeature(Window.FEATURE_NO_TITLE)
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        // Inflated with no parent, so the full-screen size comes from setLayout in onStart.
        return inflater.inflate(R.layout.dialog_full_screen_image_view, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawableResource(R.color.black)
        // Not cancelable, so back or an outside touch cannot close it; only the three buttons do.
        dialog?.setCancelable(false)

        mSaveMgr = SaveManager(ctx)
        tmpFile = mSaveMgr.getFile("tmp_hs_filtered", ".jpg")

        img = view.findViewById(R.id.iv)
        etTitle = view.findViewById(R.id.et_title)
        loading = view.findViewById(R.id.loading_view)
        previous = view.findViewById(R.id.btn_previous)
        retake = view.findViewById(R.id.btn_retake)
        next = view.findViewById(R.id.btn_next)
        ivHotspot = view.findViewById(R.id.iv_hotspot)
        ivIsHidden = view.findViewById(R.id.iv_hidden)

        previous.visibility = if (ctx.hasPrev()) View.VISIBLE else View.GONE
        // With no following hotspot the button reads DONE, but it behaves the same.
        next.text = if (ctx.hasNext()) "NEXT" else "DONE"

        //reset all
        loading.visibility = View.GONE
        view.findViewById<View>(R.id.iv_glo_filter).setOnClickListener {
            Toast.makeText(context, "Glo Filter", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.iv_sharpness_filter).setOnClickListener {
            Toast.makeText(context, "Sharpness Filter", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.iv_brightness_filter).setOnClickListener {
            Toast.makeText(context, "Brightness Filter", Toast.LENGTH_SHORT).show()
        }

        val seekBarListener = object : DoubleSideSeekBar.OnSeekBarChangeListener {
            override fun onStopTracking(seekBar: DoubleSideSeekBar) {
                runFilterTask()
            }

            override fun onOnSeekBarValueChange(seekBar: DoubleSideSeekBar, value: Double) {
            }

            override fun onStartTracking(seekBar: DoubleSideSeekBar) {
            }
        }
        dssbAdjustGlo = view.findViewById(R.id.sb_adjust_glo)
        dssbAdjustSharpness = view.findViewById(R.id.sb_adjust_sharpness)
        dssbAdjustBrightness = view.findViewById(R.id.sb_adjust_brightness)
        // Glo runs from 0 to 100, while sharpness and brightness run from -100 to 100; all start
        // at 0.
        dssbAdjustGlo.setAbsoluteMinMaxValue(0.0, 100.0)
        dssbAdjustSharpness.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustBrightness.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustGlo.progress = 0.0
        dssbAdjustSharpness.progress = 0.0
        dssbAdjustBrightness.progress = 0.0
        dssbAdjustGlo.setOnSeekBarChangeListener(seekBarListener)
        dssbAdjustSharpness.setOnSeekBarChangeListener(seekBarListener)
        dssbAdjustBrightness.setOnSeekBarChangeListener(seekBarListener)

        setupTextContent()

        // The copy is made before the first filter run, so the scratch file exists before any
        // result is ready.
        mSaveMgr.copyFile(filename, tmpFile)
        val bitmap = mSaveMgr.getBitmap(filename)
        img.setImageBitmap(bitmap)


        //set by glo filter
        val gloValue = PrefManager(context).getCurrentVerticalSettings().hotspotGloFilterValue
        // The stored setting is scaled by 16: for example, a stored 3 sets the bar to 48.
        dssbAdjustGlo.progress = (gloValue * 16).toDouble()
        // Runs at once, so the first preview already shows the stored glo amount.
        runFilterTask()

        initEvents()
    }

    private fun runFilterTask() {
        // While a task is in flight, only record that another run is wanted.
        if (filterRunning) {
            filterPending = true
            return
        }
        filterRunning = true
        onAdjustmentStart()
        // Math.rint rounds half to even: 12.5 becomes 12 and 13.5 becomes 14.
        val amountGloFilter = Math.rint(dssbAdjustGlo.progress).toInt()
        val amountSharpnessFilter = Math.rint(dssbAdjustSharpness.progress).toInt()
        val amountBrightnessFilter = Math.rint(dssbAdjustBrightness.progress).toInt()
        AdjustmentTask(ctx, filename, tmpFile, amountGloFilter, amountSharpnessFilter, amountBrightnessFilter).run {
            TaskRunner().executeAsync(this, object : Callback<Bitmap> {
                // If a newer request is pending, the in-between bitmap is dropped and a new run
                // starts; the buttons stay disabled until the last result arrives. The `!!`
                // expects a non-null bitmap.
                override fun onComplete(result: Bitmap?) {
                    filterRunning = false
                    if (filterPending) {
                        filterPending = false
                        runFilterTask()
                        return
                    }
                    this@FullScreenImageDialog.onAdjustmentDone(result!!)
                }
            })
        }
    }

    /**
     * Each button dismisses the dialog before calling its listener.
     */
    fun initEvents() {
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
            // The rename's boolean result is not checked.
            File(tmpFile).renameTo(File(filename))
            // Matches setupTextContent, where the title field is editable only for custom
            // hotspots.
            if (ctx.currentHotspot.isCustom) {
                ctx.currentHotspot.textContent = etTitle.text.toString()
            }
            nextClickListener?.onClick(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // safety check
        if (dialog != null) {
            // The window fills the screen here because the layout was inflated without a parent.
            dialog!!.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Any dialog already shown under the same tag is dismissed first, so only one preview is
     * visible.
     */
    fun show(manager: FragmentManager) {
        dismiss(manager)
        super.show(manager, HS_TAG)
    }

    fun dismiss(manager: FragmentManager) {
        // The cast expects whatever sits under this tag to be a DialogFragment.
        manager.findFragmentByTag(HS_TAG)?.run {
            (this as DialogFragment).dismiss()
        }
    }

    companion object {
        private const val HS_TAG = "hotspot_photo_preview"
    }

    private fun setupTextContent() {
        val hotspot = ctx.currentHotspot
        etTitle.visibility = View.VISIBLE
        etTitle.setText(hotspot.textContent)
        ivIsHidden.setImageResource(if (hotspot.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
        // A "hotspot" type shows the hotspot icon and hides the eye toggle; any other type shows
        // the toggle. The icon is set INVISIBLE, not GONE, so it still takes up space.
        ivIsHidden.visibility = if (hotspot.type == "hotspot") View.GONE else View.VISIBLE
        ivHotspot.visibility = if (hotspot.type == "hotspot") View.VISIBLE else View.INVISIBLE

        ivIsHidden.setOnClickListener {
            // This changes the shared hotspot object directly, so the toggle holds even if the
            // user leaves with Previous or Retake.
            hotspot.isHidden = !hotspot.isHidden
            ivIsHidden.setImageResource(if (hotspot.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
        }

        if (!hotspot.isCustom) {
            etTitle.isEnabled = false
            etTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            etTitle.isEnabled = true
            etTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_edit_fill_gray_24dp, 0)
        }
    }

    /**
     * Disables navigation so Next cannot rename a scratch file while a filter run is still in
     * progress.
     */
    override fun onAdjustmentStart() {
        previous.isEnabled = false
        retake.isEnabled = false
        next.isEnabled = false
        loading.visibility = View.VISIBLE
    }

    override fun onAdjustmentDone(result: Bitmap) {
        previous.isEnabled = true
        retake.isEnabled = true
        next.isEnabled = true
        loading.visibility = View.GONE
        img.setImageBitmap(result)
    }

    override fun onResume() {
        super.onResume()
        dialog?.let { dialog ->
            dialog.setOnKeyListener { _, keyCode, event -> if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                        onVolumeButtonPressed(keyCode)
                        true
                    }
                    else -> false
                }
            } else false }
        }
    }

    override fun onVolumeButtonPressed(keyCode: Int) {
        // Because Next is disabled during a filter run, a volume press is ignored until the result
        // is shown.
        if (next.isEnabled) next.performClick()
    }
}
