/*
 * Edits one hotspot's content in a dialog: free text, a URL, and at most one attachment (YouTube
 * link, embed, panorama, image, video, audio or PDF). show() and onPickedFile() rebuild the dialog
 * with a save callback and then call initUi, which fills the fields from hotspotPack and loads a
 * preview. Picking a new attachment goes through a warning dialog that clears the current content
 * and then starts a picker activity. The host activity must send results whose code passes
 * isYourRequest back to onPickedFile, which reopens the dialog with the picked Uri. Saving checks
 * the URL, copies the text into hotspotPack, and then either uploads the file to storage or
 * reports the change through mHotspotContentChange.
 */
package com.selvefen.glo3d.view.hotspot

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.trim.utils.FileUtils
import com.selvefen.glo3d.activity.videoscan.VideoCameraActivity
import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.VidYoutubePack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.IconEditText
import java.io.File

/**
 * hotspotPack is changed in place here and by the helper dialogs opened from this class.
 * hotspotPoint2 may be null, in which case only the button icon is refreshed.
 */
class HotspotDialogAttachment(
    val activity: AppCompatActivity,
    val modelPack: ModelPack,
    val hotspotPack: HotspotPack,
    val hotspotPoint2: HotspotPoint2?
) {
    /**
     * Each warning is rebuilt from this dialog's own builder and replaces it. Its isShowing state
     * blocks new content requests in onChangeContentRequest.
     */
    var mWarningDialog = MaterialDialog.Builder(activity).negativeText("Cancel").build()
    /**
     * autoDismiss(false) keeps the dialog open on Save, so the save callback can stop on a bad URL
     * and dismiss it itself. The positive callback is attached later by show() or onPickedFile().
     */
    private var mDialog = MaterialDialog.Builder(activity).customView(R.layout.dialog_hotspot_content, true)
        .positiveText("Save").negativeText("Cancel")
        .autoDismiss(false).onNegative { dialog, _ -> dialog.dismiss() }
        .build()

    var mHotspotContentChange: IHotspotContentChange? = null

    /**
     * Looked up once at construction from the custom layout set on the builder above, so
     * customView is non-null here.
     */
    private val etText = mDialog.customView!!.findViewById<IconEditText>(R.id.et_text)
    private val etUrl = mDialog.customView!!.findViewById<IconEditText>(R.id.et_url)
    private val ivAttachment = mDialog.customView!!.findViewById<ImageView>(R.id.image_view)
    private val loadingAttachment = mDialog.customView!!.findViewById<View>(R.id.loading)
    private val btnRemoveAttachment = mDialog.customView!!.findViewById<ImageView>(R.id.btn_remove_attachment)
    private val btnAttachContent = mDialog.customView!!.findViewById<Button>(R.id.btn_attach_content)
    private val btnChangeAttachmentIcon = mDialog.customView!!.findViewById<Button>(R.id.btn_change_attachment_content_icon)


    companion object {

        // The camera capture in pickFile writes to the Uri built from this name.
        val PHOTO_NAME = "tmp_hotspot_picked_file.jpg"
        private const val REQUEST_CAMERA_PERMISSION = 5020
        private const val REQUEST_WRITE_PERMISSION = 5021
        private const val REQUEST_RECORD_AUDIO = 5022

        fun getPhotoUri(context: Context): Uri {
            return SaveManager(context).getFileUriFromInt2(PHOTO_NAME)
        }

        // True for every ContentType code from 5000 up, which are the request codes used by
        // pickFile. YTVideo, Embed and Text never start an activity for a result.
        fun isYourRequest(requestCode:Int): Boolean {
            return requestCode == ContentType.PickSphere.code
                    || requestCode == ContentType.TakeImage.code
                    || requestCode == ContentType.PickImage.code
                    || requestCode == ContentType.TakeVideo.code
                    || requestCode == ContentType.PickVideo.code
                    || requestCode == ContentType.TakeAudio.code
                    || requestCode == ContentType.PickAudio.code
                    || requestCode == ContentType.PickPdf.code
        }

        fun isImage(requestCode: Int) =
            requestCode == ContentType.TakeImage.code || requestCode == ContentType.PickImage.code

        // title feeds the warning texts, code doubles as the activity request code, and mimType is
        // the filter for ACTION_GET_CONTENT.
        enum class ContentType(val title: String, val code: Int,val mimType:String) {
            YTVideo("Youtube video link",1,""),
            Embed("Embed",2,""),

            PickSphere("Panorama", 5000,"image/*"),

            TakeImage("Image", 5001,"image/*"),
            PickImage("Image", 5002,"image/*"),

            TakeVideo("Video", 5003,"video/mp4"),
            PickVideo("Video", 5004,"video/mp4"),

            TakeAudio("Audio", 5005,"audio/*"),
            PickAudio("Audio", 5006,"audio/*"),

            PickPdf("Pdf", 5007,"application/pdf"),

            Text("Text", 0,"")
        }
    }

    private var selectedUri: Uri? = null
    /**
     * Example: TakeVideo gives the ".mp4" temp name, and every other type gives the same ".jpg"
     * name as PHOTO_NAME.
     */
    private fun getUri(contentType: ContentType) =
        SaveManager(activity).getFileUriFromInt2(
            when (contentType) {
                ContentType.TakeVideo -> "tmp_hotspot_picked_file.mp4"
                else -> "tmp_hotspot_picked_file.jpg"
            }
        )


        init {

        // Returns the negation of onChangeContentRequest. When that call returns true, the touch
        // reaches the field. When it returns false, the touch is consumed while a warning is
        // handled.
        etText.setOnTouchListener { _, _ ->
            !onChangeContentRequest(ContentType.Text)
        }
        etUrl.setOnTouchListener { _, _ ->
            !onChangeContentRequest(ContentType.Text)
        }

        // Clears only the attachment. The typed text and URL are kept.
        btnRemoveAttachment.setOnClickListener {
            deleteHotspotAttachment(false)
        }
        ivAttachment.setOnClickListener {
            HotspotContentManager(activity, modelPack, hotspotPack).showContent(true)
        }
        btnAttachContent.setOnClickListener {
            // These labels must match the strings in the when below. An unmatched selection falls
            // back to YTVideo.
            val pickContentDialog = ListDialog(
                activity, "Youtube video link", "Embed",
                "Pick a Panorama", "Take a new photo", "Pick a photo", "Record a new Video",
                "Pick a Video", "Record a new Audio", "Pick a Audio", "Pick a PDF"
            )
            pickContentDialog.setListener { _, _, _, selection ->
                val contentType = when (selection) {
                    "Youtube video link" -> ContentType.YTVideo
                    "Embed" -> ContentType.Embed
                    "Pick a Panorama" -> ContentType.PickSphere
                    "Take a new photo" -> ContentType.TakeImage
                    "Pick a photo" -> ContentType.PickImage
                    "Record a new Video" -> ContentType.TakeVideo
                    "Pick a Video" -> ContentType.PickVideo
                    "Record a new Audio" -> ContentType.TakeAudio
                    "Pick a Audio" -> ContentType.PickAudio
                    "Pick a PDF" -> ContentType.PickPdf
                    else -> ContentType.YTVideo
                }
                // The result is ignored here. Every attachment choice goes through a warning
                // dialog.
                onChangeContentRequest(contentType)
            }
            pickContentDialog.show("Content Type")
        }

        btnChangeAttachmentIcon.setOnClickListener {
            // A null selection stores an empty icon string. The button is refreshed right away.
            HotspotCustomIconDialog(activity, hotspotPack.icon, object : IHotspotCustomIconListener {
                override fun onCustomIconSelected(icon: HSIcon?) {
                    hotspotPack.icon = icon?.iconText ?: ""
                    setupAttachmentIcon()
                }
            }).show()
        }
        setupAttachmentIcon()
    }

    /**
     * Call after any change to the icon or contentType. It also asks hotspotPoint2 to refresh its
     * own look for the new content type.
     */
    fun setupAttachmentIcon() {
        btnChangeAttachmentIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, hotspotPack.iconRes, 0)
        hotspotPoint2?.setupContentType()
    }

    /**
     * Receives the activity result. Example: a 600 MB file from PickVideo is 629145600 bytes,
     * which is over 524288000. An alert then says 600MB, and on dismiss contentType is reset to
     * "plane" and the dialog reopens with no upload. The size limit applies only to PickVideo.
     */
    fun onPickedFile(requestCode: Int, selectedFile: Uri?) {
        val size = FileUtils.getSize(activity, selectedFile)
        if (size > 500 * 1024 * 1024 && requestCode == ContentType.PickVideo.code) {
            DialogHelper.showAlertDialog(
                activity, "Error",
                "Your video file size is ${(size / 1024) / 1024}MB." +
                        "\nOur direct video upload is limited to 500MB." +
                        " You can upload this video to YouTube and add the link to the hotspot.",
                "Got it"
            ).setOnDismissListener {
                hotspotPack.contentType = "plane"
                initUi(false, null)
            }
            return
        }
        // Maps the request code to the stored content type string. Any other code returns without
        // reopening the dialog.
        val contentType = when (requestCode) {
            ContentType.TakeImage.code, ContentType.PickImage.code -> "image"
            ContentType.TakeVideo.code, ContentType.PickVideo.code -> "video"
            ContentType.PickPdf.code -> "pdf"
            ContentType.TakeAudio.code, ContentType.PickAudio.code -> "audio"
            ContentType.PickSphere.code -> "sphere"
            else -> return
        }
        hotspotPack.contentType = contentType

        // The rebuilt save callback uploads selectedFile. The !! throws if the result carried no
        // Uri.
        mDialog = mDialog.builder.onPositive(getSaveEvent(true, selectedFile!!)).build()
        initUi(true, selectedFile)
    }


    /**
     * Opens the dialog for existing content. Save then only copies the text fields and notifies,
     * with no upload.
     */
    fun show() {
        mDialog = mDialog.builder.onPositive(getSaveEvent(false, null)).build()
        initUi(false, null)
    }

    /**
     * With loadFromUri true, the preview shows the just-picked local Uri. With false, it shows the
     * stored attachment. The pdf, audio and video types get a fixed icon and skip refilling the
     * text fields.
     */
    private fun initUi(loadFromUri: Boolean, source: Uri?) {

        loadingAttachment.visibility = View.GONE
        // The remove button is hidden while nothing is attached ("plane", compared ignoring case).
        btnRemoveAttachment.visibility = if (hotspotPack.contentType.equals("plane", true)) View.GONE else View.VISIBLE

        if (hotspotPack.contentType.equals("pdf")) {
            ivAttachment.setImageResource(R.drawable.ic_pdf_color_24dp)
        } else if (hotspotPack.contentType.equals("audio")) {
            ivAttachment.setImageResource(R.drawable.ic_audio_color_24dp)
        } else if (hotspotPack.contentType.equals("video")) {
            ivAttachment.setImageResource(R.drawable.ic_video_color_24dp)
        } else {
            etText.enableClearTextIcon()
            etUrl.enableClearTextIcon()

            etText.setText(hotspotPack.textContent)
            etUrl.setText(hotspotPack.urlContent)

            // Only these three types have an image preview. The spinner shows until Glide reports
            // success or failure.
            if (hotspotPack.contentType == "image" || hotspotPack.contentType == "sphere" || hotspotPack.contentType == "youtubeVideo") {
                loadingAttachment.visibility = View.VISIBLE
                // Example: for youtubeVideo the thumbnail URL comes from youtubeId. For image or
                // sphere it is the storage URL built from ownerId, model id and filename.
                val photoUri = if (hotspotPack.contentType.equals("youtubeVideo"))
                    VidYoutubePack.getYouTubeThumbUrl(hotspotPack.youtubeId) else
                    StorageRef.getInstance().getModelAttachmentUrl(
                        modelPack.ownerId, modelPack.id, hotspotPack.filename
                    )

                val options = RequestOptions()
                options.placeholder(R.drawable.logo_grayscale)
                options.error(R.drawable.logo_grayscale)
                options.dontAnimate()
                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                Glide.with(activity)
                    .load(if (loadFromUri) source else photoUri)
                    .apply(options)
                    .listener(object : RequestListener<Drawable> {
                        // Both callbacks return false, so Glide still puts the result or the error
                        // drawable into ivAttachment. They only hide the spinner.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            loadingAttachment.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            loadingAttachment.visibility = View.GONE
                            return false
                        }
                    })
                    .into(ivAttachment)
            }
        }

        // Shown after the fields are filled. The soft input mode keeps the keyboard hidden when
        // the dialog opens.
        mDialog.show()
        val window = mDialog.window
        window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        setupAttachmentIcon()
    }

    /**
     * Returns true only when a Text request may go ahead at once. Every other path either shows a
     * warning and returns false, or is refused because a warning is already showing.
     */
    private fun onChangeContentRequest(contentType: ContentType): Boolean {
        if (mWarningDialog.isShowing) {
            return false
        }

        if (contentType == ContentType.Text) {

            // For Text, these content types let the touch reach the field. Any other contentType
            // value first asks the user to remove that content.
            if (hotspotPack.contentType == "plane"
                || hotspotPack.contentType == "embed"
                || hotspotPack.contentType == "image"
                || hotspotPack.contentType == "pdf"
                || hotspotPack.contentType == "video"
                || hotspotPack.contentType == "youtubeVideo"
                || hotspotPack.contentType == "audio"
                || hotspotPack.contentType == "sphere"
            ) {
                return true
            }

            // Confirming clears the text, URL and attachment together through
            // deleteHotspotAttachment(true).
            mWarningDialog = mWarningDialog.builder
                .content("To Adding Text you need to remove ${hotspotPack.contentType} contents")
                .negativeText("cancel").positiveText("Remove ${hotspotPack.contentType}")
                .onPositive { warningDialog, _ ->
                    warningDialog.dismiss()
                    deleteHotspotAttachment(true)
                }
                .build()
            mWarningDialog.show()
            return false
        }

        // For an attachment, confirming always clears the current content, texts included, before
        // the new flow starts.
        mWarningDialog = mWarningDialog.builder
            .content("Adding ${contentType.title} will remove all other contents")
            .negativeText("cancel").positiveText("Add ${contentType.title}")
            .onPositive { warningDialog, _ ->
                warningDialog.dismiss()
                when (contentType) {
                    // run executes after the clear. The helper dialog edits hotspotPack directly,
                    // and its dismiss refreshes the icon. The Embed branch also copies urlContent
                    // back into the URL field.
                    ContentType.YTVideo -> deleteHotspotAttachment(true).run {
                        HotspotDialogHelper(activity).showEditHotspotVideoUrlContentDialog(modelPack, hotspotPack)
                            .setOnDismissListener {
                                setupAttachmentIcon()
                            }
                    }
                    ContentType.Embed -> deleteHotspotAttachment(true).run {
                        HotspotDialogHelper(activity).showEditHotspotEmbedContentDialog(modelPack, hotspotPack)
                            .setOnDismissListener {
                                etUrl.setText(hotspotPack.urlContent)
                                setupAttachmentIcon()
                            }
                    }
                    else -> deleteHotspotAttachment(true).run { pickFile(contentType) }
                }
            }
            .build()
        mWarningDialog.show()

        return false
    }

    /**
     * Resets the hotspot to "plane" and notifies the listener at once, so a removal is reported
     * even if the user then cancels the editor.
     */
    private fun deleteHotspotAttachment(removeTexts: Boolean) {
        if (removeTexts) {
            hotspotPack.textContent = ""
            hotspotPack.urlContent = ""
            etUrl.editableText.clear()
            etText.editableText.clear()
        }
        hotspotPack.filename = ""
        hotspotPack.youtubeId = ""
        hotspotPack.contentType = "plane"
        ivAttachment.setImageResource(
            R.drawable.logo_grayscale
        )
        btnRemoveAttachment.visibility = View.GONE
        selectedUri = null
        hotspotChanged()
    }

    /**
     * Passes true along with the current packs to the listener, which may be unset.
     */
    private fun hotspotChanged() {
        setupAttachmentIcon()
        mHotspotContentChange?.onHotspotContentSaved(true, modelPack, hotspotPack)
    }

    private fun getSaveEvent(needUpload: Boolean, source: Uri?) =
        MaterialDialog.SingleButtonCallback { dialog, _ ->
            val url = etUrl.editableText.toString()
                .replace("http://", "")
                .replace("https://", "")
            if (!TextUtils.isEmpty(url) && !Patterns.WEB_URL.matcher(url).matches()) {
                etUrl.error = activity.getString(R.string.error_invalid_url)
                etUrl.requestFocus()
                return@SingleButtonCallback
            }
            hotspotPack.textContent = etText.editableText.toString()
            hotspotPack.urlContent = url

            // On the upload path, the change is reported only once the upload completes.
            if (needUpload) {
                upload(source!!, hotspotPack)
            } else {
                hotspotChanged()
            }
            dialog.dismiss()
        }

    var waitingDialog: MaterialDialog? = null
    /**
     * Reuses the waiting dialog if it is still showing. The name is the current time in
     * milliseconds plus the extension, e.g. "12345.mp4". An empty extension gives "12345.".
     */
    private fun upload(source: Uri, hotspotPack: HotspotPack) {
        if (waitingDialog == null || !waitingDialog!!.isShowing) {
            waitingDialog = DialogHelper.showWaitingDialog(
                activity,
                activity.getString(R.string.please_wait_dots), "Saving ${hotspotPack.contentType}"
            )
        }
        val type = getExtension(source)
        val filename = System.currentTimeMillis().toString() + "." + type
        // filename is set before the upload finishes. It is cleared if the upload fails.
        hotspotPack.filename = filename
        val storageRef = StorageRef.getInstance().getModelFileStorage(
            modelPack.ownerId, modelPack.folderName, filename
        ).putFile(source)

        // On failure, deleteHotspotAttachment(false) clears the filename set above and the content
        // type but keeps the texts. On success, the listener gets the new filename.
        storageRef.addOnCompleteListener { task ->
            waitingDialog?.dismiss()
            if (!task.isSuccessful) {
                Toast.makeText(activity, "Error uploading attachment!", Toast.LENGTH_SHORT).show()
                deleteHotspotAttachment(false)
            } else {
                hotspotChanged()
            }
        }
    }


    /**
     * Dismisses the editor first. onPickedFile reopens it when the result arrives. TakeImage
     * writes to getPhotoUri, TakeVideo uses VideoCameraActivity with the same request code, and
     * the other types open a chooser filtered by mimType. The TakeAudio branch starts nothing.
     */
    @SuppressLint("InlinedApi")
    private fun pickFile(contentType: ContentType) {
        mDialog.dismiss()
        when (contentType) {
            ContentType.TakeImage -> with(
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            ) {
                putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri(activity))
                activity.startActivityForResult(this, contentType.code)
            }
            ContentType.TakeVideo -> {
                VideoCameraActivity.startForHotspot(activity, contentType.code)
            }
            ContentType.TakeAudio -> {
            }
            else -> with(Intent()) {
                type = contentType.mimType
                action = Intent.ACTION_GET_CONTENT
                activity.startActivityForResult(
                    Intent.createChooser(this, "Pick a file"),
                    contentType.code
                )
            }
        }
    }

    /**
     * For content Uris, the extension comes from the resolver's MIME type, e.g. "video/mp4" gives
     * "mp4", and an unknown type gives "". For other Uris, it is read from the path's file suffix.
     */
    private fun getExtension(source: Uri): String {

        return if (source.scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            val mime = MimeTypeMap.getSingleton()
            mime.getExtensionFromMimeType(activity.contentResolver.getType(source)) ?: ""
        } else {
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(source.path)).toString())
        }
    }
}
