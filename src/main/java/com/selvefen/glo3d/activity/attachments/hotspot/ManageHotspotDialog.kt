/*
 * Edits the content attached to one hotspot of a 3D model in a full-screen dialog: free text, a
 * URL, and at most one attachment (image, panorama, video, audio, PDF, YouTube link or embed). The
 * caller opens it with showw() for existing content. When a picker or camera returns, it calls
 * onPickedFile(), which sets the content type and arms Save to upload the chosen file. Every
 * request to change content goes through one reusable warning dialog; on confirmation the current
 * attachment is cleared by deleteHotspotAttachment and then a link dialog opens or an activity
 * starts with the ContentType code as its request code. hotspotPack is changed in place
 * throughout, and onHotspotInfoChanged refreshes the icon and the on-model marker and tells the
 * listener about saves.
 */
package com.selvefen.glo3d.activity.attachments.hotspot

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Patterns
import android.view.View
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
import com.selvefen.glo3d.automotive.imagecapture.ImageCaptureActivity
import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.VidYoutubePack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.IconEditText
import com.selvefen.glo3d.view.hotspot.HotspotContentManager
import com.selvefen.glo3d.view.hotspot.HotspotCustomIconDialog
import com.selvefen.glo3d.view.hotspot.HotspotPoint2
import com.selvefen.glo3d.view.hotspot.IHotspotContentChange
import com.selvefen.glo3d.view.hotspot.IHotspotCustomIconListener

import java.io.File

/**
 * Edits hotspotPack directly, so changes such as a new icon or a cleared attachment are already in
 * the pack before Save or Cancel is pressed.
 */
class ManageHotspotDialog : Dialog {

    /**
     * Cleared to null whenever the attachment is removed.
     */
    private var selectedUri: Uri? = null
    val activity: AppCompatActivity
    /**
     * Optional marker on the model; when present it is refreshed through setupContentType on every
     * info change.
     */
    val hotspotPoint2: com.selvefen.glo3d.view.hotspot.HotspotPoint2?
    val modelPack: ModelPack
    val hotspotPack: HotspotPack
    private var waitingDialog: MaterialDialog? = null
    /**
     * Told about saves and cancels; a null listener simply receives nothing.
     */
    var mHotspotContentChange: IHotspotContentChange? = null
    /**
     * Each content request rebuilds this dialog from its own builder with new text and actions.
     * While it is showing, further requests are refused.
     */
    var mWarningDialog: MaterialDialog
    private val etText: IconEditText
    private val etUrl: IconEditText
    private val ivAttachment: ImageView
    private val loadingAttachment: View
    private val btnRemoveAttachment: ImageView
    private val btnAttachContent: Button
    private val btnChangeAttachmentIcon: Button
    private val btnSave: Button
    private val btnCance: Button


    /**
     * Only builds views and listeners and does not show anything; showw or onPickedFile fills the
     * widgets and shows the dialog.
     */
    constructor(activity: AppCompatActivity, modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2?) : super(activity, R.style.InOutAnimationTheme) {
        mWarningDialog = MaterialDialog.Builder(activity)
            .negativeText("Cancel")
            .build()
        this.activity = activity
        this.modelPack = modelPack
        this.hotspotPack = hotspotPack
        this.hotspotPoint2 = hotspotPoint2
        setContentView(R.layout.dialog_hotspot_content)
        window?.setBackgroundDrawableResource(R.color.black_trans)

        // find views
        etText = findViewById(R.id.et_text)
        etUrl = findViewById(R.id.et_url)

        // consume the touch when text editing is not allowed
        etText.setOnTouchListener { v, event ->
            !onChangeContentRequest(ContentType.Text)
        }
        // The URL field uses the same Text check, so URL editing is gated exactly like text
        // editing: the touch is consumed whenever onChangeContentRequest returns false.
        etUrl.setOnTouchListener { v, event ->
            !onChangeContentRequest(ContentType.Text)
        }

        ivAttachment = this.findViewById(R.id.image_view)
        loadingAttachment = this.findViewById(R.id.loading)
        btnRemoveAttachment = this.findViewById(R.id.btn_remove_attachment)
        btnAttachContent = this.findViewById(R.id.btn_attach_content)
        btnChangeAttachmentIcon = this.findViewById(R.id.btn_change_attachment_content_icon)

        // click listeners
        btnRemoveAttachment.setOnClickListener { deleteHotspotAttachment(false) }

        // Tapping the preview opens the current attachment through HotspotContentManager.
        ivAttachment.setOnClickListener {
            HotspotContentManager(activity, modelPack, hotspotPack).showContent(true)
        }

        btnAttachContent.setOnClickListener {

            // These labels must match the strings in the when below; a label with no match keeps
            // the YTVideo default.
            val listDialog = ListDialog(activity, "Youtube video link",
                "Embed", "Pick a Panorama", "Take a new photo",
                "Pick a photo", "Record a new Video",
                "Pick a Video", "Pick a PDF")

            listDialog.setListener { dialog, pack, position, text ->
                var contentType: ContentType = ContentType.YTVideo
                // For example, "Pick a photo" becomes PickImage with request code 5002, and "Pick
                // a PDF" becomes PickPdf with code 5007.
                when (text) {
                    "Pick a PDF" -> contentType = ContentType.PickPdf
                    "Youtube video link" -> contentType = ContentType.YTVideo
                    "Take a new photo" -> contentType = ContentType.TakeImage
                    "Embed" -> contentType = ContentType.Embed
                    "Pick a Panorama" -> contentType = ContentType.PickSphere
                    "Record a new Video" -> contentType = ContentType.TakeVideo
                    "Pick a Audio" -> contentType = ContentType.PickAudio
                    "Pick a Video" -> contentType = ContentType.PickVideo
                    "Pick a photo" -> contentType = ContentType.PickImage
                }
                onChangeContentRequest(contentType)
            }
            listDialog.show("Content Type")
        }

        btnChangeAttachmentIcon.setOnClickListener {

            HotspotCustomIconDialog(activity, hotspotPack.icon, object : IHotspotCustomIconListener {

                override fun onCustomIconSelected(icon : HSIcon?) {
                    // A null icon stores an empty icon string.
                    val iconStr = icon?.iconText ?: ""
                    hotspotPack.icon = iconStr
                    onHotspotInfoChanged(false)
                }

            }).show()
        }

        btnSave = this.findViewById(R.id.btn_save)
        btnCance = this.findViewById(R.id.btn_cancel)
        // Cancel reports cancellation and dismisses without copying the field text into the pack,
        // but any changes already written to hotspotPack stay.
        btnCance.setOnClickListener {
            mHotspotContentChange?.onHotspotContentCanceled(true, modelPack, hotspotPack)
            dismiss()
        }


        // Syncs the icon button and marker once before the dialog is first shown.
        onHotspotInfoChanged(false)

    }

    /**
     * isSaved is true only from the Save path without upload and from upload completion; only then
     * is the listener notified.
     */
    internal fun onHotspotInfoChanged(isSaved: Boolean) {
        val logo = hotspotPack.iconRes
        btnChangeAttachmentIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, logo, 0)
        hotspotPoint2?.setupContentType()

        if (isSaved && mHotspotContentChange != null) {
            mHotspotContentChange?.onHotspotContentSaved(true, modelPack, hotspotPack)
        }
    }


    /**
     * Call me after finish choose file
     */
    fun onPickedFile(requestCode: Int, selectedFile: Uri?) {
        // The size is in bytes; the limit 500 * 1024 * 1024 is 524,288,000 bytes. A 700 MB pick
        // gives fz = 700 and shows the alert.
        val fileSize = FileUtils.getSize(activity, selectedFile)
        // Only picked videos are size-checked; recorded videos and all other types skip this
        // check.
        if (fileSize > 500 * 1024 * 1024 && requestCode == ContentType.PickVideo.code) {
            val fz = (fileSize / 1024 / 1024)
            val msg = "Your video file size is " + fz + "MB.\n" + "Our direct video upload is limited to 500MB. You can upload this video to YouTube and add the link to the hotspot."
            val dialog = DialogHelper.showAlertDialog(
                activity, "Error", msg, "Got it")

            // Once the alert closes, the pack is reset to "plane" and the dialog is shown empty.
            dialog.setOnDismissListener {
                hotspotPack.contentType = "plane"
                initUi(false, null)
            }

        } else {
            // Maps the request code to a stored type string; an unrecognised code returns without
            // showing the dialog.
            var type = "pdf"
            if (isImage(requestCode)) {
                type = "image"
            } else if (requestCode == ContentType.TakeVideo.code || requestCode == ContentType.PickVideo.code) {
                type = "video"
            } else if (requestCode == ContentType.PickPdf.code) {
                type = "pdf"
            } else if (requestCode == ContentType.TakeAudio.code || requestCode == ContentType.PickAudio.code) {
                type = "audio"
            } else if (requestCode == ContentType.PickSphere.code) {
                type = "sphere"
            } else return
            hotspotPack.contentType = type

            // From now on, Save uploads this Uri.
            btnSave.setOnClickListener(getSaveEvent(true, selectedFile!!))
            initUi(true, selectedFile)
        }
    }

    /**
     * Shows existing content; Save then only stores text and URL and does not upload.
     */
    fun showw() {
        btnSave.setOnClickListener(getSaveEvent(false, null))
        initUi(false, null)
    }


    /**
     * Copies hotspotPack into every widget and then shows the dialog. With loadFromUri set, the
     * preview comes from the local Uri instead of the storage URL.
     */
    private fun initUi(loadFromUri: Boolean, source: Uri?) {

        loadingAttachment.visibility = View.GONE
        // "plane" means no attachment and is compared ignoring case.
        btnRemoveAttachment.visibility = if (!hotspotPack.contentType.equals("plane", true)) View.VISIBLE else View.GONE
        etText.enableClearTextIcon()
        etUrl.enableClearTextIcon()
        etText.setText(hotspotPack.textContent)
        etUrl.setText(hotspotPack.urlContent)
        if (hotspotPack.contentType.equals("pdf")) {
            ivAttachment.setImageResource(R.drawable.ic_pdf_color_24dp)

        } else if (hotspotPack.contentType.equals("audio")) {
            ivAttachment.setImageResource(R.drawable.ic_audio_color_24dp)

        } else if (hotspotPack.contentType.equals("video")) {
            ivAttachment.setImageResource(R.drawable.ic_video_color_24dp)

        } else {

            // Only image-like types get a Glide preview; for other types, such as plane and embed,
            // the view keeps its current image.
            if (hotspotPack.contentType == "image"
                || hotspotPack.contentType == "sphere"
                || hotspotPack.contentType == "youtubeVideo") {

                loadingAttachment.visibility = View.VISIBLE
                // YouTube content uses a thumbnail built from its id; other types use the storage
                // URL built from owner, model id and filename.
                val vdoTag = if (hotspotPack.contentType.equals("youtubeVideo"))
                    VidYoutubePack.getYouTubeThumbUrl(hotspotPack.youtubeId)
                else
                    StorageRef.getInstance().getModelAttachmentUrl(modelPack.ownerId, modelPack.id, hotspotPack.filename)


                val options = RequestOptions()
                options.placeholder(R.drawable.logo_grayscale).error(R.drawable.logo_grayscale).dontAnimate()
                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)

                // Both callbacks return false, so Glide still applies the image or error
                // placeholder itself; they only hide the spinner.
                Glide.with(activity).load(if (loadFromUri) source else vdoTag).apply(options).listener(object : RequestListener<Drawable> {

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        loadingAttachment.visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        loadingAttachment.visibility = View.GONE
                        return false
                    }

                }).into(ivAttachment)
            }
        }

        // Shown after all fields are filled.
        this.show()

        //update icon
        onHotspotInfoChanged(false)
    }

    /**
     * Returns true only for a Text request when no warning is showing and contentType is one of
     * the eight known values. Every other case returns false, which makes the touch listeners
     * consume the touch. Non-Text requests show a confirmation and act only in onPositive.
     */
    private fun onChangeContentRequest(type: ContentType): Boolean {

        if (mWarningDialog.isShowing) {
            return false
        }

        if (type === ContentType.Text) {

            // An unknown content type blocks typing and offers to remove it, which clears the
            // texts too.
            if (hotspotPack.contentType != "plane" &&
                hotspotPack.contentType != "embed" &&
                hotspotPack.contentType != "image" &&
                hotspotPack.contentType != "pdf" &&
                hotspotPack.contentType != "video" &&
                hotspotPack.contentType != "youtubeVideo" &&
                hotspotPack.contentType != "audio" &&
                hotspotPack.contentType != "sphere"
            ) {
                mWarningDialog = mWarningDialog
                    .builder
                    .content("To Adding Text you need to remove " + hotspotPack.contentType + " contents")
                    .negativeText("cancel")
                    .positiveText("Remove " + hotspotPack.contentType)
                    .onPositive { dialog, which ->
                        dialog.dismiss()
                        deleteHotspotAttachment(true)
                    }.build()
                mWarningDialog.show()

            } else {
                return true
            }

        } else {
            // For example, PickPdf shows "Add Pdf".
            mWarningDialog = mWarningDialog
                .builder
                .content("Adding " + type.title + " will remove all other contents")
                .negativeText("cancel")
                .positiveText("Add " + type.title)
                .onPositive { dialog, which ->
                    dialog.dismiss()
                    // Clearing happens only after confirmation and wipes the texts as well.
                    when (type) {
                        ContentType.TakeImage, ContentType.TakeVideo -> {
                            deleteHotspotAttachment(true)
                            pickFile(type)
                        }

                        ContentType.TakeAudio -> {
                            // audio recording is not handled
                        }

                        ContentType.YTVideo -> {
                            deleteHotspotAttachment(true)
                            // When the link dialog closes, this dialog reopens with whatever the
                            // link dialog wrote into hotspotPack.
                            LinkDialogHelper(activity)
                                .showEditHotspotVideoUrlContentDialog(hotspotPack)
                                .setOnDismissListener { initUi(false, null) }
                        }

                        // Works like the YouTube branch, but with the embed editor.
                        ContentType.Embed  -> {
                            deleteHotspotAttachment(true)
                            LinkDialogHelper(activity)
                                .showEditHotspotEmbedContentDialog(hotspotPack)
                                .setOnDismissListener { initUi(false, null) }
                        }

                        else -> {
                            // The remaining Pick types go to the system picker.
                            deleteHotspotAttachment(true)
                            pickFile(type)
                        }
                    }
                }.build()
            mWarningDialog.show()

        }
        return false
    }


    /**
     * With includeTexts false, as from the remove button, text and URL are kept; with true they
     * are wiped. Either way the pack returns to "plane" with empty filename and youtubeId.
     */
    private fun deleteHotspotAttachment(includeTexts: Boolean) {
        if (includeTexts) {
            hotspotPack.textContent = ""
            hotspotPack.urlContent = ""
            etUrl.editableText.clear()
            etText.editableText.clear()
        }
        hotspotPack.filename = ""
        hotspotPack.youtubeId = ""
        hotspotPack.contentType = "plane"
        ivAttachment.setImageResource(R.drawable.logo_grayscale)
        btnRemoveAttachment.visibility = View.GONE
        selectedUri = null
        onHotspotInfoChanged(false)
    }


    private fun getSaveEvent(isFromUri: Boolean, selectedFile: Uri?): View.OnClickListener {

        return View.OnClickListener {

            val url = etUrl.editableText.toString().replace("http://", "").replace("https://", "")
            if (TextUtils.isEmpty(url) || Patterns.WEB_URL.matcher(url).matches()) {

                hotspotPack.textContent = etText.editableText.toString()
                hotspotPack.urlContent = url
                if (isFromUri) {
                    // The upload runs asynchronously; the dialog closes right away and the
                    // listener is told later, from upload completion.
                    upload(selectedFile!!, hotspotPack)
                } else {
                    onHotspotInfoChanged(true)
                }
                this.dismiss()

            } else {
                // An invalid URL keeps the dialog open with an error on the field.
                val errorMsg = activity.getString(R.string.error_invalid_url)
                etUrl.setError(errorMsg)
                etUrl.requestFocus()
            }

        }
    }

    /**
     * Creates a waiting dialog only if none is already showing.
     */
    private fun upload(source: Uri, hotspotPack: HotspotPack) {

        if (waitingDialog == null || !waitingDialog!!.isShowing) {
            waitingDialog = DialogHelper.showWaitingDialog(activity,
                activity.getString(R.string.please_wait_dots),
                "Saving " + hotspotPack.contentType)
        }


        val ext = getExtension(source)
        val time = System.currentTimeMillis()
        // A timestamp name, for example 123.mp4, set before the upload so that a failure can clear
        // it through deleteHotspotAttachment.
        val filename = "$time.$ext"

        hotspotPack.filename = filename

        // Uploads under modelPack.folderName, while the preview URL is built from modelPack.id.
        StorageRef
            .getInstance()
            .getModelFileStorage(modelPack.ownerId, modelPack.folderName, filename)
            .putFile(source)
            .addOnCompleteListener { task ->

                waitingDialog?.dismiss()

                if (!task.isSuccessful) {
                    Toast.makeText(activity, "Error uploading attachment!", Toast.LENGTH_SHORT).show()
                    deleteHotspotAttachment(false)
                }
                // Runs after both success and failure, so the listener is notified either way.
                onHotspotInfoChanged(true)
            }
    }


    /**
     * Dismisses first. The result comes back to the host activity under contentType.code, which
     * isYourRequest recognises.
     */
    private fun pickFile(contentType: ContentType) {
        dismiss()

        when (contentType) {
            ContentType.TakeImage -> {
                // Capture writes to the fixed temporary path, which is reused every time.
                val picPath = getPhotoPath(activity)
                ImageCaptureActivity.start(
                    activity,
                    picPath,
                    modelPack.fixedAspectRatio,
                    3686400,
                    contentType.code
                )
            }
            ContentType.TakeVideo -> VideoCameraActivity.startForHotspot(
                activity,
                contentType.code
            )
            ContentType.TakeAudio -> {
            }
            else -> {
                // Starts as ACTION_PICK but the action is replaced, so the final request is
                // GET_CONTENT with the type's MIME filter; PickPdf sends application/pdf with code
                // 5007.
                val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentType.mimType)
                i.action = Intent.ACTION_GET_CONTENT
                activity.startActivityForResult(i, contentType.code)
            }
        }
    }

    private fun getExtension(source: Uri): String {
        // Content Uris take the extension from the resolver's MIME type, or an empty string when
        // it is unknown; other Uris take it from the file path.
        val ext =
            if (source.scheme.equals("content"))
                MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.contentResolver.getType(source)) ?: ""
                else
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(source.path)).toString())

        return ext
    }








    companion object {

        /**
         * One fixed name shared by getPhotoUri and getPhotoPath, so capture and later reads use
         * the same file.
         */
        val PHOTO_NAME = "tmp_hotspot_picked_file.jpg"


        fun getPhotoUri(context: Context): Uri {
            return SaveManager(context).getFileUriFromInt2(PHOTO_NAME)
        }
        fun getPhotoPath(context: Context): String {
            return SaveManager(context).getFileFromInt(PHOTO_NAME).absolutePath
        }

        /**
         * Matches the file-based codes 5000 to 5007; YTVideo, Embed and Text are excluded.
         */
        fun isYourRequest(requestCode: Int): Boolean {
            return requestCode == ContentType.PickSphere.code
                    || requestCode == ContentType.TakeImage.code
                    || requestCode == ContentType.PickImage.code
                    || requestCode == ContentType.TakeVideo.code
                    || requestCode == ContentType.PickVideo.code
                    || requestCode == ContentType.TakeAudio.code
                    || requestCode == ContentType.PickAudio.code
                    || requestCode == ContentType.PickPdf.code
        }
        /**
         * Panoramas are not counted as images; onPickedFile stores them as "sphere".
         */
        fun isImage(requestCode: Int): Boolean {
            return requestCode == ContentType.TakeImage.code
                    || requestCode == ContentType.PickImage.code
        }

        /**
         * code doubles as the activity request code, title goes into the warning text, and mimType
         * filters the picker.
         */
        enum class ContentType(val title: String, val code: Int, val mimType: String) {
            YTVideo("Youtube video link", 1, ""),
            Embed("Embed", 2, ""),

            PickSphere("Panorama", 5000, "image/*"),
            TakeImage("Image", 5001, "image/*"),
            PickImage("Image", 5002, "image/*"),
            TakeVideo("Video", 5003, "video/mp4"),
            PickVideo("Video", 5004, "video/mp4"),
            TakeAudio("Audio", 5005, "audio/*"),
            PickAudio("Audio", 5006, "audio/*"),
            PickPdf("Pdf", 5007, "application/pdf"),

            /**
             * Code 0 is used only to gate text editing and is never sent as a request code.
             */
            Text("Text", 0, "")
        }
    }
}
