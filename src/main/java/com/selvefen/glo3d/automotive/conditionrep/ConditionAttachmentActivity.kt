/*
 * Lets the user edit one flat hotspot pack: its text, an optional photo attachment, a custom icon
 * and a hidden flag. The pack arrives as JSON in the launching intent, or in the saved state after
 * recreation, and goes back to the caller as JSON in the result for both save and cancel. The
 * photo path runs from takeImage to ImageCaptureActivity, which writes a fixed temp file, then
 * through onActivityResult to onImageCaptured, which renames it and records the name in the pack.
 * updateUI redraws the views from the pack, and the pack's text is copied from the text field only
 * at specific points.
 */
package com.selvefen.glo3d.automotive.conditionrep

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.common.FullScreenImageDialog2
import com.selvefen.glo3d.automotive.imagecapture.ImageCaptureActivity
import com.selvefen.glo3d.datapack.FlatHotspotPack
import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.IconEditText
import com.selvefen.glo3d.view.hotspot.HotspotCustomIconDialog
import com.selvefen.glo3d.view.hotspot.IHotspotCustomIconListener

class ConditionAttachmentActivity : ScreenOnActivity() {
    /**
     * Reads R.id.loading, the same view as loadingAttachment, so both fields control one spinner.
     */
    private lateinit var prgLoading: ProgressBar
    // UI Components
    private lateinit var etText: IconEditText
    private lateinit var etLocation: IconEditText
    private lateinit var ivAttachment: ImageView
    private lateinit var loadingAttachment: View
    private lateinit var btnRemoveAttachment: ImageView
    private lateinit var btnAttachContent: Button
    private lateinit var btnChangeAttachmentIcon: Button
    private lateinit var ivIsHidden: ImageView
    /**
     * Single source of truth for the edit; every handler mutates it and updateUI reads from it.
     */
    lateinit var flatHotspotPack: FlatHotspotPack

    private lateinit var mSaveMgr: SaveManager
    private var mModelPack: ModelPack? = null
    /**
     * Width-to-height ratio forwarded to the camera; 3.0 / 2.0 is 1.5 when the caller passes none.
     */
    private var mAspectRatio = 3.0 / 2.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_condition_rep_attachment)

        mSaveMgr = SaveManager(this)

        initUI()

        // Get input arguments
        mAspectRatio = intent.getDoubleExtra("aspect_ratio", 3.0 / 2.0)
        mModelPack = JsonUtil.getPack(intent.getStringExtra("model"), ModelPack::class.java)
        // After recreation the saved copy wins over the intent so edits made before rotation are
        // kept.
        flatHotspotPack = if (savedInstanceState == null) JsonUtil.getPack(intent.getStringExtra("flat_hotspot_pack"), FlatHotspotPack::class.java) else
            JsonUtil.getPack(savedInstanceState.getString("flat_hotspot_pack"), FlatHotspotPack::class.java)
        updateUI()

        // A fresh, empty pack (no file and no text) opens the camera straight away; restored
        // instances never do.
        if (savedInstanceState == null && flatHotspotPack.filename.isNullOrEmpty() && flatHotspotPack.textContent.isNullOrEmpty()) {
            takeImage()
        }
    }

    private fun initUI() {
        findViewById<View>(R.id.btn_save).setOnClickListener {
            // The text field is copied into the pack only here, in remove, and in
            // onSaveInstanceState.
            flatHotspotPack.textContent = etText.text.toString()
            val data = Intent()
            data.putExtra("flat_hotspot_pack", JsonUtil.toJson(flatHotspotPack))
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        // Cancel shares the back-press path, returning RESULT_CANCELED with the current pack.
        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            onBackPressed()
        }

        prgLoading = findViewById(R.id.loading)
        ivIsHidden = findViewById(R.id.iv_hidden)
        etLocation = findViewById(R.id.et_location)
        etText = findViewById(R.id.et_text)
        ivAttachment = findViewById(R.id.image_view)
        loadingAttachment = findViewById(R.id.loading)
        btnRemoveAttachment = findViewById(R.id.btn_remove_attachment)
        btnAttachContent = findViewById(R.id.btn_attach_content)
        btnChangeAttachmentIcon = findViewById(R.id.btn_change_attachment_content_icon)

        btnRemoveAttachment.setOnClickListener {
            // Deletes the internal file named filename plus ".jpg", then marks the pack as having
            // no attachment.
            mSaveMgr.getFileFromInt(flatHotspotPack.filename + ".jpg").delete()
            flatHotspotPack.contentType = "plane"
            flatHotspotPack.filename = ""
            // Captured before updateUI, which overwrites the field from textContent and would
            // otherwise drop typed text.
            flatHotspotPack.textContent = etText.text.toString()
            updateUI()
        }

        ivAttachment.setOnClickListener {
            // With an image attached, a tap opens it full screen; otherwise the tap starts a
            // capture.
            if (flatHotspotPack.contentType == "image") {
                FullScreenImageDialog2(flatHotspotPack.filename, etLocation.getText().toString(), etText.getText().toString(), this).show()
            } else {
                takeImage()
            }
        }
        btnAttachContent.setOnClickListener { takeImage() }

        btnChangeAttachmentIcon.setOnClickListener {
            HotspotCustomIconDialog(
                this,
                flatHotspotPack.icon,
                object : IHotspotCustomIconListener {
                    override fun onCustomIconSelected(icon: HSIcon?) {
                        // A null selection stores an empty icon string; only the icon drawable is
                        // then refreshed.
                        flatHotspotPack.icon = icon?.iconText ?: ""
                        updateUI(true)
                    }
                },
                resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            ).show()
        }

        ivIsHidden.setOnClickListener {
            flatHotspotPack.isHidden = !flatHotspotPack.isHidden
            ivIsHidden.setImageResource(if (flatHotspotPack.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Text is synced first so the serialized pack carries what the user typed.
        flatHotspotPack.textContent = etText.getText().toString()
        outState.putString("flat_hotspot_pack", JsonUtil.toJson(flatHotspotPack))
    }

    /**
     * changeIconOnly = true skips all content views and only redraws the icon on the change-icon
     * button.
     */
    internal fun updateUI(changeIconOnly: Boolean = false) {
        if (!changeIconOnly) {
            btnAttachContent.text = "Take a Photo"
            loadingAttachment.visibility = View.GONE

            // Case-insensitive, so any contentType other than "plane" in any casing shows the
            // remove button.
            btnRemoveAttachment.visibility = if (!flatHotspotPack.contentType.equals("plane", true)) View.VISIBLE else View.GONE
            etText.enableClearTextIcon()
            etLocation.enableClearTextIcon()
            etText.setText(flatHotspotPack.textContent)
            ivAttachment.setImageResource(R.drawable.ic_camera_gray_72dp)
            if (flatHotspotPack.contentType == "image") {
                // A locally saved file is preferred; the remote copy is fetched only when it is
                // missing and a model pack was supplied.
                val imgAlreadyExists = mSaveMgr.getBitmapFromInt(flatHotspotPack.filename + ".jpg")
                if (imgAlreadyExists != null)
                    ivAttachment.setImageBitmap(imgAlreadyExists)
                else if (mModelPack != null) {
                    prgLoading.visibility = View.VISIBLE
                    // The URL is built from the model's owner id, the model id and the stored
                    // filename, which has no extension.
                    val url = StorageRef.getInstance().getModelAttachmentUrl(mModelPack!!.ownerId, mModelPack!!.id, flatHotspotPack.filename)
                    val options = RequestOptions()
                    options.placeholder(R.drawable.logo_grayscale)
                        .error(R.drawable.logo_grayscale)
                        .override(600).dontAnimate()
                    RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)

                    // The spinner shown above is hidden again on both success and failure, so it
                    // never stays up after a load ends.
                    Glide.with(this).load(url)
                        .apply(options)
                        .into(object : DrawableImageViewTarget(ivAttachment) {
                            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                super.onResourceReady(resource, transition)
                                prgLoading.visibility = View.GONE
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                prgLoading.visibility = View.GONE
                            }
                        })
                }
                // Set for any image attachment, even if neither a local file nor a model pack
                // produced a picture.
                btnAttachContent.text = "Retake a Photo"
            }

            ivIsHidden.setImageResource(if (flatHotspotPack.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
        }

        // Runs in both modes so the icon always matches flatHotspotPack.iconRes.
        btnChangeAttachmentIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, flatHotspotPack.iconRes, 0)
    }

    /**
     * Called only after a successful capture into the temp file FILENAME.
     */
    fun onImageCaptured() {
        flatHotspotPack.contentType = "image"
        // The millisecond clock gives each capture its own name, so the next capture can reuse the
        // temp name. For example, the value 1234 gives the file "1234.jpg", while the pack stores
        // only "1234".
        val newName = System.currentTimeMillis().toString()
        mSaveMgr.getFileFromInt(FILENAME).renameTo(mSaveMgr.getFileFromInt(newName + ".jpg"))
        flatHotspotPack.filename = newName
        ivAttachment.setImageBitmap(mSaveMgr.getBitmapFromInt(flatHotspotPack.filename + ".jpg"))
        btnAttachContent.text = "Retake a Photo"
        btnRemoveAttachment.visibility = View.VISIBLE
    }

    fun takeImage() {
        // The capture screen writes to the absolute path of the fixed temp file, and its result
        // comes back under REQUEST_CAPTURE_IMAGE.
        ImageCaptureActivity.start(this, mSaveMgr.getFileFromInt(FILENAME).absolutePath, mAspectRatio, 3686400, REQUEST_CAPTURE_IMAGE)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed captures leave the pack and views untouched.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            onImageCaptured()
        }
    }

    override fun onBackPressed() {
        // textContent is not refreshed from the field here, so the returned pack holds the text
        // from the last sync point.
        val data = Intent()
        data.putExtra("flat_hotspot_pack", JsonUtil.toJson(flatHotspotPack))
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    companion object {
        val FILENAME = "tmp_cr_img.jpg"
        val REQUEST_CAPTURE_IMAGE = 100
        /**
         * Serializes the pack and the optional model into extras. The caller must be an
         * AppCompatActivity and receives the edited pack in onActivityResult under requestCode.
         */
        fun start(context: AppCompatActivity, flatHotspotPack: FlatHotspotPack, aspectRatio: Double, requestCode: Int, modelPack: ModelPack? = null) {
            val intent = Intent(context, ConditionAttachmentActivity::class.java)
            intent.putExtra("aspect_ratio", aspectRatio)
            intent.putExtra("flat_hotspot_pack", JsonUtil.toJson(flatHotspotPack))
            intent.putExtra("model", JsonUtil.toJson(modelPack))
            context.startActivityForResult(intent, requestCode)
        }
    }
}
