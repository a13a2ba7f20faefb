/*
 * An Android screen for editing one cropped document frame: the user picks a filter, tunes
 * brightness and contrast, rotates the image, re-crops it or saves it. The frame arrives as JSON
 * in the "frame" extra, and every exit sends the same JSON back. Two OpenCV mats are shared state.
 * croppedMat is the unfiltered source that each filter reads, and editedMat is the current
 * filtered result that the sliders and rotation start from. Filtering and saving run on a
 * TaskRunner. Their callbacks swap the preview or finish the activity, and a modal dialog blocks
 * input while a job runs.
 */
package com.renledor.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renledor.data.Frame
import com.renledor.utils.BrightnessAndContrastController
import com.renledor.utils.Filter
import com.renledor.utils.Utils
import java.util.Locale
import java.util.concurrent.Callable
import org.opencv.android.Utils as CVUtils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class EditDocFrameActivity : BaseDocActivity(), BottomNavigationView.OnNavigationItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private lateinit var iv_edit: ImageView
    private lateinit var iv_original_image: ImageView
    private lateinit var iv_magic: ImageView
    private lateinit var iv_grayscale: ImageView
    private lateinit var iv_auto: ImageView
    private lateinit var iv_black_and_white: ImageView
    private lateinit var bottom_navigation: BottomNavigationView
    private lateinit var sb_brightness: SeekBar
    private lateinit var sb_contrast: SeekBar
    private lateinit var tv_brightness: TextView
    private lateinit var tv_contrast: TextView

    private lateinit var taskRunner: TaskRunner
    private lateinit var brightnessAndContrastController: BrightnessAndContrastController

    private var mWaitingDialog: MaterialDialog? = null
    private lateinit var mFrame: Frame
    private lateinit var ll_modify_tools: LinearLayout
    /**
     * Starts false to match the GONE visibility that setupBrightnessAndContrast gives the tools
     * row; the modify action flips both together.
     */
    private var modifyToolsIsVisible: Boolean = false

    /**
     * Starts as the original-image thumbnail, so the first setActive call in onCreate dims that
     * thumbnail before it highlights another.
     */
    private var currentActiveId = R.id.iv_original_image
    /**
     * croppedMat is the source every filter task reads, so choosing a filter never stacks on an
     * earlier one; editedMat holds the chosen filter's output and is the base for slider
     * adjustments.
     */
    private lateinit var croppedMat: Mat
    private lateinit var editedMat: Mat

    /**
     * on create
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_doc_frame)

        // The "frame" extra carries the Frame as JSON; start, back, saveImage and the crop result
        // all use the same key.
        mFrame = JsonUtil.getPack(intent.getStringExtra("frame"), Frame::class.java)
        taskRunner = TaskRunner()
        mWaitingDialog = MaterialDialog.Builder(this)
                .content("Processing Document...")
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .build()


        // The order matters: setupUI binds the lateinit views the later steps touch, and
        // setupPreview loads croppedMat, which setupFilterButtons reads.
        setupToolbar()
        setupUI()
        setupPreview()
        setupFilterButtons()
        setupBrightnessAndContrast()

        // This only restyles the thumbnails; no filter job runs here, so the preview still shows
        // editedMat as loaded.
        setActive(R.id.iv_auto)

        iv_black_and_white.setOnClickListener(this)
        iv_auto.setOnClickListener(this)
        iv_grayscale.setOnClickListener(this)
        iv_magic.setOnClickListener(this)
        iv_original_image.setOnClickListener(this)

        bottom_navigation.setOnNavigationItemSelectedListener(this)
    }

    /**
     * set up toolbar
     */
    private fun setupToolbar() {
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = "Edit Document"
    }

    /**
     * set up ui
     * and bind to ui
     */
    private fun setupUI() {
        tv_contrast = findViewById(R.id.tv_contrast)
        tv_brightness = findViewById(R.id.tv_brightness)
        iv_black_and_white = findViewById(R.id.iv_black_and_white)
        iv_auto = findViewById(R.id.iv_auto)
        iv_grayscale = findViewById(R.id.iv_grayscale)
        iv_magic = findViewById(R.id.iv_magic)
        iv_original_image = findViewById(R.id.iv_original_image)
        bottom_navigation = findViewById(R.id.bottom_navigation)
        sb_brightness = findViewById(R.id.sb_brightness)
        sb_contrast = findViewById(R.id.sb_contrast)
        ll_modify_tools = findViewById(R.id.ll_modify_tools)
        iv_edit = findViewById(R.id.iv_edit)
    }

    /**
     * load the cropped and edited mats
     * and preview the edited one
     */
    private fun setupPreview() {
        croppedMat = Utils.readMat(mFrame.croppedUri)

        // With no edited file yet, editedMat starts as a deep copy of croppedMat, so later changes
        // to one never reach the other.
        if(mFrame.editedUri == null)
        {
            editedMat = Mat()

            croppedMat.copyTo(editedMat)
        }
        else
        {
            editedMat = Utils.readMat(mFrame.editedUri)
        }

        previewMat(editedMat)
    }

    /**
     * set up brightness and contrast
     * set max
     * set progress
     * set listener
     * of sbBrightness and sbContrast
     *
     * finally set modify tools GONE
     */
    private fun setupBrightnessAndContrast() {
        brightnessAndContrastController = BrightnessAndContrastController(0.0, 1.0)

        // The range 0..200 with progress 100 in the middle maps to brightness offsets of -100..100
        // and contrast factors of 0..2. The listener is attached only after progress is set, so
        // setup fires no adjustment.
        sb_brightness.max = 200
        sb_brightness.progress = 100
        sb_brightness.setOnSeekBarChangeListener(this)

        sb_contrast.max = 200
        sb_contrast.progress = 100
        sb_contrast.setOnSeekBarChangeListener(this)

        ll_modify_tools.visibility = View.GONE

    }

    /**
     * set up filter buttons
     */
    private fun setupFilterButtons() {
        filterImageButton(R.id.prg_original_image, R.id.iv_original_image, Filter.Filter_2.Original)
        filterImageButton(R.id.prg_black_and_white, R.id.iv_black_and_white, Filter.Filter_2.ThresholdOTSU)
        filterImageButton(R.id.prg_auto, R.id.iv_auto, Filter.Filter_2.Auto)
        filterImageButton(R.id.prg_grayscale, R.id.iv_grayscale, Filter.Filter_2.GrayScale)
        filterImageButton(R.id.prg_magic, R.id.iv_magic, Filter.Filter_2.MagicColor)
    }

    /**
     * @param prgResID
     * @param ivResID
     * @param filter
     *
     * prgResID : progress bar resource id
     * ivResID  : image view resource id
     * filter   : image filter type
     *
     * This method filters a copy of the cropped image in the background
     * and shows the result in the given image view, with the progress bar
     * visible until it is done
     */
    private fun filterImageButton(prgResID: Int, ivResID: Int, filter: Filter.Filter_2) {
        // Each thumbnail shows its progress bar until its own job ends; a null result returns
        // early and leaves the bar visible.
        findViewById<View>(prgResID)?.visibility = View.VISIBLE

        val height = croppedMat.height().toDouble()
        val width = croppedMat.width().toDouble()

        // Resizing to croppedMat's own width and height writes a separate Mat, so each thumbnail
        // job works on its own data rather than on croppedMat.
        val intermediate = Mat()
        Imgproc.resize(croppedMat, intermediate, Size(width, height))

        taskRunner.executeAsync(FilterImageTask(intermediate, filter), object : Callback<Mat?> {
            override fun onComplete(result: Mat?) {

                if(result == null)
                    return

                val bitmap = Bitmap.createBitmap(result.width(), result.height(), Bitmap.Config.ARGB_8888)
                CVUtils.matToBitmap(result, bitmap)
                (findViewById<View>(ivResID) as ImageView).setImageBitmap(bitmap)
                findViewById<View>(prgResID)?.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * @param viewId
     *
     * set up given view active id
     * that is an image view id from
     * filter tools
     */
    private fun setActive(viewId: Int) {
        // reset inactive view style
        val inactiveView = findViewById<View>(currentActiveId)
        // Inactive thumbnails are dimmed to 0.6 alpha and inset by 12 px. If viewId is already
        // active, the second block overwrites this, so the view stays highlighted.
        inactiveView.alpha = 0.6f
        inactiveView.setPadding(12, 12, 12, 12)

        // init active view
        val activeView = findViewById<View>(viewId)
        activeView.alpha = 1f
        activeView.setPadding(0, 0, 0, 0)

        currentActiveId = viewId
    }

    /**
     *
     * reset brightness
     * and contrast value
     * on filter tool click
     */
    private fun resetBrightnessAndContrast() {
        // 0.0 and 1.0 are the identity brightness and contrast, matching progress 100 on both
        // bars.
        brightnessAndContrastController.brightness = 0.0
        brightnessAndContrastController.contrast = 1.0

        sb_brightness.progress = 100
        sb_contrast.progress = 100
        // Moving the bars back fires onProgressChanged on the old image; the controller's result
        // is dropped so that save writes the newly chosen filter.
        brightnessAndContrastController.mat = null
    }

    /**
     * The bitmap takes the mat's own size, so a rotated mat gives a bitmap with width and height
     * swapped.
     */
    private fun previewMat(mat: Mat) {
        val bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888)
        CVUtils.matToBitmap(mat, bitmap)
        iv_edit.setImageBitmap(bitmap)
    }

    /**
     * on Click
     */
    override fun onClick(view: View) {
        // The thumbnail is highlighted and the sliders are reset before the job starts, so the new
        // filter's output is not shown with old slider values.
        setActive(view.id)
        resetBrightnessAndContrast()

        // Any id not listed, including the original-image thumbnail, falls through to the Original
        // filter.
        filterImage(when (view.id) {
            R.id.iv_black_and_white -> FilterImageTask(croppedMat, Filter.Filter_2.ThresholdOTSU)
            R.id.iv_auto -> FilterImageTask(croppedMat, Filter.Filter_2.Auto)
            R.id.iv_grayscale -> FilterImageTask(croppedMat, Filter.Filter_2.GrayScale)
            R.id.iv_magic -> FilterImageTask(croppedMat, Filter.Filter_2.MagicColor)
            else -> FilterImageTask(croppedMat, Filter.Filter_2.Original)
        })
    }

    /**
     * call thread task for filter image
     * that apply image filter based upon selection
     *
     * @param filterImageTask
     */
    private fun filterImage(filterImageTask: FilterImageTask) {
        // The dialog is non-cancelable and stays up until the callback dismisses it, which keeps
        // the user from starting a second edit meanwhile.
        mWaitingDialog?.show()
        taskRunner.executeAsync(filterImageTask, object : Callback<Mat?> {
            override fun onComplete(result: Mat?) {
                // Replacing editedMat makes later slider moves, rotations and saves use the new
                // filter's output.
                editedMat = result!!
                previewMat(editedMat)
                mWaitingDialog?.dismiss()
            }
        })
    }

    /**
     * rotate left menu
     */
    private fun rotateLeft() {
        // Rotation is done in place on both mats so that filters picked later and the saved
        // cropped file keep the new orientation. The thumbnails are not recomputed.
        Core.rotate(croppedMat, croppedMat, Core.ROTATE_90_COUNTERCLOCKWISE)
        Core.rotate(editedMat, editedMat, Core.ROTATE_90_COUNTERCLOCKWISE)
        // The controller's adjusted mat is rotated too, unless it is the same object as editedMat,
        // which has already been turned.
        brightnessAndContrastController.mat?.let {
            if (it !== editedMat) Core.rotate(it, it, Core.ROTATE_90_COUNTERCLOCKWISE)
        }
        // The preview prefers the adjusted mat, so slider changes survive a rotation.
        previewMat(brightnessAndContrastController.mat ?: editedMat)
    }

    /**
     * save Image
     */
    private fun saveImage() {
        mWaitingDialog?.show()
        // The Boolean result is not read. The callback always returns RESULT_OK with the frame
        // JSON, which carries any editedUri the task has just assigned.
        taskRunner.executeAsync(SavingImageTask(), object : Callback<Boolean?> {
            override fun onComplete(result: Boolean?) {
                mWaitingDialog?.dismiss()
                val intent = Intent()
                intent.putExtra("frame", JsonUtil.toJson(mFrame))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    /**
     * on navigation item selected
     * bottom navigation listener
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Crop starts CropFrameActivity with code 101, and its answer arrives in onActivityResult.
        // Returning false leaves no bottom item shown as selected.
        when (item.itemId) {
            R.id.action_back -> back()
            R.id.action_crop -> CropFrameActivity.start(this, mFrame, REQUEST_CROP_FRAME)
            R.id.action_save -> saveImage()
            R.id.action_rotate_left -> rotateLeft()
            R.id.action_modify -> {
                modifyToolsIsVisible = !modifyToolsIsVisible
                ll_modify_tools.visibility = if (modifyToolsIsVisible) View.VISIBLE else View.GONE
            }

            else -> return false
        }
        return false
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * seek bar progress change listener
     */
    override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {

        // Each move computes the adjustment from editedMat, not from the last adjusted image.
        // Example: contrast at 150 shows "Contrast 50%" and passes a factor of 1.5; brightness at
        // 30 shows "Brightness -70%" and passes an offset of -70.0.
        val adjustedMat = when (seekBar.id) {
            R.id.sb_contrast -> {
                tv_contrast.text = String.format(Locale.getDefault(), "Contrast %d%%", i - 100)
                brightnessAndContrastController.setContrast(editedMat, i / 100.0)
            }
            R.id.sb_brightness -> {
                tv_brightness.text = String.format(Locale.getDefault(), "Brightness %d%%", i - 100)
                brightnessAndContrastController.setBrightness(editedMat, (i - 100).toDouble())
            }
            else -> editedMat
        }

        previewMat(adjustedMat)

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            back()
            return true
        }
        return false
    }

    override fun onBackPressed() {
        back()
    }

    private fun back() {
        // The result is RESULT_CANCELED, but the frame JSON is still returned, so a crop already
        // applied in this session reaches the caller.
        val intent = Intent()
        intent.putExtra("frame", JsonUtil.toJson(mFrame))
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful crop is handled. Any other code or a cancel leaves the current mats
        // and frame untouched.
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                REQUEST_CROP_FRAME -> {

                    data?.let {
                        val frameJson = it.getStringExtra("frame")
                        mFrame = JsonUtil.getPack(frameJson, Frame::class.java)
                        // The mats are reloaded from the new frame's URIs, the thumbnails are
                        // rebuilt and the sliders are zeroed. currentActiveId is kept, so the old
                        // highlight stays.
                        setupPreview()
                        setupFilterButtons()
                        resetBrightnessAndContrast()
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread. It overwrites the files at the frame's existing URIs, so the frame
     * JSON returned afterwards changes only when the frame had no edited file. Both mats are
     * released, and the callback finishes the activity, so they are not read again.
     */
    inner class SavingImageTask : Callable<Boolean?> {

        override fun call(): Boolean {

            // A non-null controller mat means a slider has moved since the last filter pick or
            // reset, so the adjusted image is the one saved.
            val sAndBMat = brightnessAndContrastController.mat

            sAndBMat?.let {
                editedMat = it
            }

            // A frame with no edited file yet gets one, as CropFrameActivity gives it.
            mFrame.editedUri = mFrame.editedUri ?: Utils.createPhotoFile(this@EditDocFrameActivity).absolutePath
            Utils.saveMat(editedMat, mFrame.editedUri)
            Utils.saveMat(croppedMat, mFrame.croppedUri)

            editedMat.release()
            croppedMat.release()

            return true
        }
    }

    /**
     * FilterImageTask maps the filter enum to one Filter function and returns its result. It runs
     * on the TaskRunner's thread, and the callbacks above handle what comes back.
     */
    inner class FilterImageTask(val src: Mat, val filter: Filter.Filter_2) : Callable<Mat?> {

        override fun call(): Mat {

            return when (filter) {
                Filter.Filter_2.ThresholdOTSU -> Filter.thresholdOTSU(src)
                Filter.Filter_2.MagicColor -> Filter.magicColor(src)
                Filter.Filter_2.Auto -> Filter.auto(src)
                Filter.Filter_2.GrayScale -> Filter.grayscale(src)
                else -> Filter.original(src)
            }
        }
    }

    companion object {
        /**
         * 101 is used only for the crop request, so onActivityResult can tell the crop's answer
         * apart.
         */
        private const val REQUEST_CROP_FRAME = 101
        /**
         * The caller passes its own requestCode and gets the edited frame JSON back under "frame"
         * in its onActivityResult.
         */
        fun start(context: AppCompatActivity, frame: Frame, requestCode: Int) {
            val intent = Intent(context, EditDocFrameActivity::class.java)
            intent.putExtra("frame", JsonUtil.toJson(frame))
            context.startActivityForResult(intent, requestCode)
        }
    }
}
