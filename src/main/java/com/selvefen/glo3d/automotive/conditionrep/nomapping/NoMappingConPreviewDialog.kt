/*
 * Shows a photo full-screen so the user can adjust glo, sharpness and brightness on a working copy
 * and, on the Next button, put that copy in place of the original file. onViewCreated copies the
 * photo to a temp path, shows it, sets the glo bar from a stored preference and runs the first
 * filter pass. Each time a seekbar is released, runFilterTask starts an AdjustmentTask through
 * TaskRunner. The filterRunning and filterPending flags ensure only one task is outstanding.
 * onAdjustmentStart and onAdjustmentDone disable and then re-enable the buttons around each pass,
 * and the hosting activity must be a NoMappingConditionActivity.
 */
package com.selvefen.glo3d.automotive.conditionrep.nomapping

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.hotspotrep.AdjustmentTask
import com.selvefen.glo3d.automotive.hotspotrep.IAdjustmentCallback
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.selvefen.glo3d.view.IconEditText
import com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar
import java.io.File
import java.util.Objects

class NoMappingConPreviewDialog() : DialogFragment(), IAdjustmentCallback {

    /**
     * The values travel in the arguments, so the system can rebuild a shown preview through the
     * no-argument constructor; the click listeners are not kept, so its buttons then only close
     * it.
     */
    constructor(filename: String, title: String?) : this() {
        arguments = Bundle().apply {
            putString("filename", filename)
            putString("title", title)
        }
    }

    /**
     * requireActivity throws when the fragment is detached, and the cast throws if the host is any
     * other activity type.
     */
    val ctx: NoMappingConditionActivity get() = requireActivity() as NoMappingConditionActivity
    /**
     * The !! throws when the fragment was built through the no-argument constructor without
     * arguments.
     */
    val filename: String get() = requireArguments().getString("filename")!!
    val title: String? get() = requireArguments().getString("title")

    private lateinit var img: ImageView
    private lateinit var loading: View
    private lateinit var previous: TextView
    private lateinit var retake: TextView
    private lateinit var next: TextView
    private lateinit var etTitle: IconEditText
    var prevClickListener: View.OnClickListener? = null
    var nextClickListener: View.OnClickListener? = null
    var retakeClickListener: View.OnClickListener? = null
    /**
     * Working-copy path handed to AdjustmentTask together with the original; the Next button
     * renames it over filename.
     */
    private lateinit var tmpFile: String
    /**
     * filterRunning stays true while a task is outstanding, and filterPending records that a bar
     * moved meanwhile, so at most one further pass is queued.
     */
    private var filterRunning = false
    private var filterPending = false
    private lateinit var mSaveMgr: SaveManager
    private lateinit var dssbAdjustGlo: DoubleSideSeekBar
    private lateinit var dssbAdjustSharpness: DoubleSideSeekBar
    private lateinit var dssbAdjustBrightness: DoubleSideSeekBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window feature is requested here because it must be set before content is added, and
        // requireNonNull throws if the fragment has no dialog.
        val mWindow = Objects.requireNonNull(dialog)!!.window
        mWindow?.requestFeature(Window.FEATURE_NO_TITLE)
        mWindow?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        return inflater.inflate(R.layout.dialog_no_mapping_condition, null, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawableResource(R.color.black)

        // Back presses and outside touches cannot close the preview, so only the three buttons
        // dismiss it.
        dialog?.setCancelable(false)

        mSaveMgr = SaveManager(ctx)

        tmpFile = mSaveMgr.getFile("tmp_hs_filtered", ".jpg")
        img = view.findViewById<View>(R.id.iv) as ImageView
        loading = view.findViewById(R.id.loading_view)
        previous = view.findViewById<View>(R.id.btn_previous) as TextView
        retake = view.findViewById<View>(R.id.btn_retake) as TextView
        next = view.findViewById<View>(R.id.btn_next) as TextView
        etTitle = view.findViewById<View>(R.id.et_title) as IconEditText
        previous.visibility = if (ctx.hasPrev()) View.VISIBLE else View.GONE
        loading.visibility = View.GONE
        // Done takes precedence over both Next and Save when the activity reports isDone.
        next.text = if (ctx.hasNext()) "Next" else "Save"
        if (ctx.isDone()) {
            next.text = "Done"
        }
        retake.text = "Retake"

        etTitle.enableClearTextIcon()
        etTitle.setText(title)
        // Only releasing a bar triggers filtering, so dragging does not start a task for every
        // intermediate value.
        val listener = object : DoubleSideSeekBar.OnSeekBarChangeListener {
            override fun onOnSeekBarValueChange(bar: DoubleSideSeekBar, value: Double) {}

            override fun onStartTracking(bar: DoubleSideSeekBar) {
            }

            override fun onStopTracking(bar: DoubleSideSeekBar) {
                runFilterTask()
            }
        }
        dssbAdjustGlo = view.findViewById<View>(R.id.sb_adjust_glo) as DoubleSideSeekBar
        dssbAdjustSharpness = view.findViewById<View>(R.id.sb_adjust_sharpness) as DoubleSideSeekBar
        dssbAdjustBrightness = view.findViewById<View>(R.id.sb_adjust_brightness) as DoubleSideSeekBar
        dssbAdjustGlo.setAbsoluteMinMaxValue(0.0, 100.0)
        dssbAdjustSharpness.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustBrightness.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustGlo.setProgress(0.0)
        dssbAdjustSharpness.setProgress(0.0)
        dssbAdjustBrightness.setProgress(0.0)
        dssbAdjustGlo.setOnSeekBarChangeListener(listener)
        dssbAdjustSharpness.setOnSeekBarChangeListener(listener)
        dssbAdjustBrightness.setOnSeekBarChangeListener(listener)

        // Seeds the working copy with the unmodified photo before any filter pass writes to it.
        mSaveMgr.copyFile(filename, tmpFile)
        val img_bitmap = mSaveMgr.getBitmap(filename)
        img.setImageBitmap(img_bitmap)

        // The stored value is scaled by 16, so a stored 3 puts the glo bar at 48 on its 0 to 100
        // range.
        val gloValue =
            PrefManager(context).currentVerticalSettings.hotspotGloFilterValue * 16
        dssbAdjustGlo.setProgress(gloValue.toDouble())
        runFilterTask()

        initEvents()
    }

    /**
     * If a pass is running, only the pending flag is set. For example, three releases during one
     * pass result in a single follow-up pass that uses the latest bar values.
     */
    private fun runFilterTask() {
        if (filterRunning) {
            filterPending = true
            return
        }
        filterRunning = true
        onAdjustmentStart()
        // Math.rint rounds halves to even, so 2.5 becomes 2 and 3.5 becomes 4.
        val progressGlo = Math.rint(dssbAdjustGlo.getProgress()).toInt()
        val progressSharpness = Math.rint(dssbAdjustSharpness.getProgress()).toInt()
        val progressBrightness = Math.rint(dssbAdjustBrightness.getProgress()).toInt()
        val callback =
            AdjustmentTask(ctx, filename, tmpFile, progressGlo, progressSharpness, progressBrightness)
        TaskRunner().executeAsync(callback, object : Callback<Bitmap> {
            override fun onComplete(result: Bitmap?) {
                filterRunning = false
                // A pending pass discards this result unshown and restarts with the current
                // values, and the buttons remain disabled because onAdjustmentStart runs again.
                if (filterPending) {
                    filterPending = false
                    runFilterTask()
                    return
                }
                // The !! throws if the task delivers a null bitmap.
                this@NoMappingConPreviewDialog.onAdjustmentDone(result!!)
            }
        })
    }

    fun initEvents() {
        // Each button dismisses the dialog first and then forwards the click, so a listener that
        // is unset still closes the preview.
        previous.setOnClickListener { view ->
            dismiss()
            prevClickListener?.onClick(view)
        }
        retake.setOnClickListener { view ->
            dismiss()
            retakeClickListener?.onClick(view)
        }
        next.setOnClickListener { view ->
            dismiss()
            // The edited title reaches nextClickListener through the clicked view's tag.
            view.tag = etTitle.editableText.toString()
            val file = File(tmpFile)
            file.renameTo(File(filename))
            nextClickListener?.onClick(view)
        }
    }

    /**
     * Removing any dialog already shown under the same tag keeps at most one preview on screen.
     */
    fun show(manager: FragmentManager) {
        dismiss(manager)
        super.show(manager, "condition_photo_preview")
    }

    fun dismiss(manager: FragmentManager) {
        // The cast assumes that whatever fragment holds this tag is a DialogFragment.
        val fragment = manager.findFragmentByTag("condition_photo_preview")
        fragment?.let {
            (it as DialogFragment).dismiss()
        }
    }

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

    override fun onStart() {
        super.onStart()

        // safety check
        if (dialog == null) {
            return
        }

        val dialog = dialog
        dialog?.let {
            // The size is set in onStart, when the dialog's window exists, so that the black
            // background fills the whole screen.
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window?.setLayout(width, height)
        }
    }
}
