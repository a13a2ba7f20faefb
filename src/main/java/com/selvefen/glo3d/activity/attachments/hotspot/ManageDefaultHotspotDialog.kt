/*
 * Lets the user edit the model's default hotspots: one PDF, one interior (a 2D image or a
 * panorama) and one YouTube video. The companion's manageDefault shows a menu, showDialog finds or
 * creates the matching HotspotPack, and show() sets the views for its contentType. Add closes the
 * dialog and asks the listener to pick a file. Save checks the URL, puts the hotspot in
 * modelPack.hotspots, uploads any pending attachment and then calls saveListener. The dialog and
 * the companion share modelPack.hotspots: Remove takes an entry out of it and Save puts it back.
 */
package com.selvefen.glo3d.activity.attachments.hotspot

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.selvefen.glo3d.R
import com.selvefen.glo3d.adapter.ManageSphereAdapter
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.VidYoutubePack
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.view.IconEditText
import com.selvefen.glo3d.view.hotspot.IHotspotContentChange
import com.selvefen.glo3d.view.imageview.ImageView360
import com.mikepenz.itemanimators.SlideDownAlphaAnimator
import com.tortelio.adnv.SphereActivity

import java.util.Locale

/**
 * attachmentUri0 is a local file chosen for this hotspot but not yet uploaded. When it is
 * non-null, the "new" label is shown, the thumbnail loads from it, and Save uploads it.
 */
class ManageDefaultHotspotDialog(
    val activity: AppCompatActivity,
    val modelPack: ModelPack,
    val hotspotPack: HotspotPack,
    val attachmentUri0: Uri?
) : Dialog(activity, R.style.InOutAnimationTheme) {

    /**
     * This copy can be changed, so Remove can drop the pending file; loadThumb and save read this
     * field, not the constructor argument.
     */
    private var attachmentUri = attachmentUri0
    var listener: ManageDefaultHotspotListener? = null
    var saveListener: ManageDefaultHotspotSaveListener? = null
    /**
     * The first letter of contentType is upper-cased, so "pdf" becomes "Pdf Attachment"; a null
     * contentType makes the safe call give null, and the string becomes "null Attachment".
     */
    private val title = hotspotPack.contentType?.replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(
            Locale.getDefault()
        ) else it.toString()
    } + " Attachment"
    private val etUrl: IconEditText
    private val etText: IconEditText
    private val tvNew: TextView
    private val ivAttachment: ImageView
    private val loadingAttachment: ProgressBar
    private val btnAdd: Button
    private val btnRemove: Button

    /**
     * Views are found once here and Save and Cancel are wired here; the Add and Remove handlers
     * are set again on every show().
     */
    init {
        setContentView(R.layout.dialog_default_hotspot)
        window?.setBackgroundDrawableResource(R.color.black_trans)
        etUrl = findViewById(R.id.et_url)
        etText = findViewById(R.id.et_text)
        tvNew = findViewById(R.id.tv_new)
        ivAttachment = findViewById(R.id.image_view)
        loadingAttachment = findViewById(R.id.loading)
        btnAdd = findViewById(R.id.btn_add)
        btnRemove = findViewById(R.id.btn_remove)

        findViewById<Button>(R.id.btn_save).setOnClickListener { save() }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
    }

    /**
     * Each call to show() resets the fields and buttons from hotspotPack, so a reopened dialog
     * shows the stored values, not earlier unsaved edits.
     */
    override fun show() {
        super.show()
        tvNew.visibility = if (attachmentUri != null) View.VISIBLE else View.GONE
        etUrl.enableClearTextIcon()
        etText.enableClearTextIcon()
        etUrl.setText(hotspotPack.urlContent)
        etText.setText(hotspotPack.textContent)
        // The URL field stays hidden unless the branch for YouTube below shows it again.
        etUrl.visibility = View.GONE

        // There is nothing to replace only when there is no YouTube id, no stored filename and no
        // pending file; then the button reads "Add a Pdf" (for a PDF), otherwise it reads "Replace
        // Pdf".
        if (TextUtils.isEmpty(hotspotPack.youtubeId) && TextUtils.isEmpty(hotspotPack.filename) && attachmentUri == null) {
            btnAdd.text = "Add a " + hotspotPack.contentType?.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(
                    Locale.getDefault()
                ) else it.toString()
            }
            btnRemove.visibility = View.GONE
        } else {
            btnAdd.text = "Replace " + hotspotPack.contentType?.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(
                    Locale.getDefault()
                ) else it.toString()
            }
            btnRemove.visibility = View.VISIBLE
        }

        // A video has no file to pick, so Add is hidden. The URL field is rebuilt from the stored
        // id, and the watcher reloads the thumbnail after each edit.
        if (hotspotPack.contentType == "youtubeVideo") {
            btnAdd.visibility = View.GONE
            etText.visibility = View.GONE
            etUrl.visibility = View.VISIBLE
            etUrl.setText(VidYoutubePack.getYouTubeUrl(hotspotPack.youtubeId))
            etUrl.addTextChangedListener(textWatcher)
        }

        // loadThumb skips PDFs, so a fixed icon is set here: the grayscale logo when there is no
        // stored file and no pending file, otherwise the PDF icon.
        if (hotspotPack.contentType == "pdf") {
            btnAdd.visibility = View.VISIBLE
            etText.visibility = View.GONE
            loadingAttachment.visibility = View.GONE
            if (TextUtils.isEmpty(hotspotPack.filename) && attachmentUri == null) {
                ivAttachment.setImageResource(R.drawable.logo_grayscale)
            } else {
                ivAttachment.setImageResource(R.drawable.ic_pdf_color_24dp)
            }
        }

        loadThumb()

        // Remove takes the hotspot out of modelPack.hotspots at once, before any Save, and clears
        // the pending file, the text fields and the preview. The filename and youtubeId stored in
        // hotspotPack are left as they are.
        btnRemove.setOnClickListener {
            btnAdd.text = "Add a " + hotspotPack.contentType?.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(
                    Locale.getDefault()
                ) else it.toString()
            }
            modelPack.hotspots.remove(hotspotPack)
            btnRemove.visibility = View.GONE
            loadingAttachment.visibility = View.GONE
            attachmentUri = null
            tvNew.visibility = View.GONE
            etText.editableText.clear()
            etUrl.editableText.clear()
            ivAttachment.setImageResource(R.drawable.logo_grayscale)
        }
        btnRemove.text = "Remove " + hotspotPack.contentType?.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(
                Locale.getDefault()
            ) else it.toString()
        }

        // dismiss() runs first, so the listener gets onDismiss before onPickFileRequest for the
        // same hotspot.
        btnAdd.setOnClickListener {
            dismiss()
            listener?.onPickFileRequest(modelPack, hotspotPack)
        }
    }

    /**
     * Only images, panoramas and videos get a Glide preview. A pending attachmentUri is used
     * before the remote reference. For a video, the thumbnail URL comes from the id parsed out of
     * the current URL text, so typing changes it; for the other two types, StorageRef builds the
     * URL from the owner id, the model id and the filename.
     */
    fun loadThumb() {
        if (hotspotPack.contentType == "image" || hotspotPack.contentType == "sphere" ||
            hotspotPack.contentType == "youtubeVideo"
        ) {
            loadingAttachment.visibility = View.VISIBLE
            val ref = if (hotspotPack.contentType == "youtubeVideo") VidYoutubePack.getYouTubeThumbUrl(
                VidYoutubePack.getYouTubeId(etUrl.text.toString())
            ) else {
                StorageRef.getInstance().getModelAttachmentUrl(
                    modelPack.ownerId, modelPack.id, hotspotPack.filename
                )
            }
            // The grayscale logo is shown while loading and on failure, and the image is requested
            // at 600 pixels, so the view does not wait on full-size decoding.
            val options = RequestOptions()
                .placeholder(R.drawable.logo_grayscale)
                .error(R.drawable.logo_grayscale)
                .override(600)
                .dontAnimate()
            RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
            Glide.with(activity)
                .load(attachmentUri ?: ref)
                .apply(options)
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide still put the error drawable into the view; this
                    // callback only hides the spinner.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingAttachment.visibility = View.GONE
                        return false
                    }

                    // Returning false lets Glide set the loaded drawable into ivAttachment as
                    // usual; this callback only hides the spinner.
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

    /**
     * Only afterTextChanged does any work: every change to the URL text starts a new thumbnail
     * load.
     */
    val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            loadThumb()
        }
    }

    /**
     * The input is checked before anything changes, so a failed check returns with the error shown
     * on the field and the dialog still open.
     */
    private fun save() {
        val url: String
        // An empty field passes and stores an empty id; only non-empty text from which
        // getYouTubeId gets no id is rejected.
        if (hotspotPack.contentType == "youtubeVideo") {
            url = VidYoutubePack.getYouTubeId(etUrl.text.toString())
            if (!TextUtils.isEmpty(etUrl.text.toString()) && TextUtils.isEmpty(url)) {
                etUrl.error = "Please enter a valid YouTube URL."
                etUrl.requestFocus()
                return
            }
        } else if (hotspotPack.contentType == "sphere") {
            url = etUrl.text.toString().replace("http://", "").replace("https://", "")
            if (!TextUtils.isEmpty(url) && !Patterns.WEB_URL.matcher(url).matches()) {
                etUrl.error = "The URL is not valid."
                etUrl.requestFocus()
                return
            }
        } else {
            // PDF and image hotspots have no URL, so saving one writes an empty urlContent.
            url = ""
        }
        // An empty id marks a hotspot that showDialog has just made. It gets a new id from
        // DbInteractor and is added to the model's list, and onSaved receives isNew = true.
        var isNew = false
        if (TextUtils.isEmpty(hotspotPack.id)) {
            isNew = true
            hotspotPack.id =
                DbInteractor.getInstance().getNewHotspotId(modelPack.ownerId, modelPack.id)
            modelPack.hotspots.add(hotspotPack)
        } else if (!modelPack.hotspots.contains(hotspotPack) && (attachmentUri != null || url.isNotEmpty())) {
            // A removed hotspot comes back only with new content; Remove then Save keeps it removed.
            modelPack.hotspots.add(hotspotPack)
        }
        // A video keeps its parsed id in youtubeId; every other type writes url into urlContent,
        // so saving a PDF or image clears any earlier urlContent.
        hotspotPack.textContent = etText.text.toString()
        if (hotspotPack.contentType == "youtubeVideo") {
            hotspotPack.youtubeId = url
        } else {
            hotspotPack.urlContent = url
        }
        // This is a read-only copy of isNew that the upload callback captures.
        val isNewHotspot = isNew
        // When a file is pending, onSaved and dismiss run only after the upload reports
        // onHotspotContentSaved, and isSuccess is not checked. The cancel callback does nothing,
        // so the dialog stays open. With no pending file, the save completes at once.
        if (attachmentUri != null) {
            StorageRef.getInstance()
                .uploadHotspotAttachment(activity, null, modelPack,
                    attachmentUri, hotspotPack, object : IHotspotContentChange {
                        override fun onHotspotContentSaved(
                            isSuccess: Boolean, modelPack: ModelPack, hotspotPack: HotspotPack
                        ) {
                            saveListener?.onSaved(modelPack, hotspotPack, isNewHotspot)
                            dismiss()
                        }

                        override fun onHotspotContentCanceled(
                            isSuccess: Boolean, modelPack: ModelPack, hotspotPack: HotspotPack
                        ) {
                        }
                    })
        } else {
            saveListener?.onSaved(modelPack, hotspotPack, isNewHotspot)
            dismiss()
        }
    }

    /**
     * Each close calls onDismiss: Cancel, Add, a finished Save, and a dismiss() from outside.
     */
    override fun dismiss() {
        super.dismiss()
        listener?.onDismiss(modelPack, hotspotPack)
    }

    interface ManageDefaultHotspotListener {

        /**
         * onDismiss is called on each close of the dialog, and it is also called just before
         * onPickFileRequest when Add is tapped.
         */
        fun onDismiss(modelPack: ModelPack, hotspotPack: HotspotPack)
        fun onPickFileRequest(modelPack: ModelPack, hotspotPack: HotspotPack)
    }

    interface ManageDefaultHotspotSaveListener {
        /**
         * isNew is true only when the hotspot had an empty id and was given a new id during this
         * save.
         */
        fun onSaved(modelPack: ModelPack, hotspotPack: HotspotPack, isNew: Boolean)
    }

    companion object {

        /**
         * The menu labels read "Add" or "Manage" depending on whether getDefaultHotspot finds each
         * type. Index 0 opens the PDF, 1 the interior and 2 the video.
         */
        fun manageDefault(
            activity: AppCompatActivity, modelPack: ModelPack,
            imageView360: ImageView360, listener: ManageDefaultHotspotListener,
            saveListener: ManageDefaultHotspotSaveListener? = null
        ) {
            val sPdf = if (modelPack.getDefaultHotspot("pdf") == null) "Add PDF" else "Manage PDF"
            val sSphere =
                if (modelPack.getDefaultHotspot("sphere") == null) "Add Interior" else "Manage Interior"
            val sVideo =
                if (modelPack.getDefaultHotspot("youtubeVideo") == null) "Add Video" else "Manage Video"
            val dialog = ListDialog(activity, sPdf, sSphere, sVideo)
            dialog.setListener { materialDialog, dataPack, i, s ->
                when (i) {
                    0 -> showDialog(activity, modelPack, "pdf", listener).saveListener =
                        saveListener

                    // For the interior, when no hotspot exists a second menu chooses "image"
                    // (index 0) or "sphere". An existing panorama opens the panorama list. Any
                    // other existing interior opens the normal dialog with type "sphere", which
                    // looks the hotspot up again through getDefaultHotspot.
                    1 -> {
                        val sphereHotspot = modelPack.getDefaultHotspot("sphere")
                        if (sphereHotspot == null) {
                            val dialog1 = ListDialog(activity, "Add 2D Image", "Add Panorama")
                            dialog1.setListener { materialDialog1, dataPack1, i1, s1 ->
                                val type = if (i1 == 0) "image" else "sphere"
                                showDialog(
                                    activity,
                                    modelPack,
                                    type,
                                    listener
                                ).saveListener = saveListener
                            }
                            dialog1.show("Interior Type")
                        } else {
                            if (sphereHotspot.contentType == "sphere") {
                                showSpheres(
                                    activity,
                                    modelPack,
                                    sphereHotspot,
                                    imageView360,
                                    listener
                                )
                            } else {
                                showDialog(
                                    activity,
                                    modelPack,
                                    "sphere",
                                    listener
                                ).saveListener =
                                    saveListener
                            }
                        }
                    }

                    2 -> showDialog(
                        activity,
                        modelPack,
                        "youtubeVideo",
                        listener
                    ).saveListener = saveListener
                }
            }
            dialog.show("Manage Default Hotspots")
        }

        /**
         * Returns the dialog already shown, so the caller sets saveListener after show(); this
         * works because saveListener is read only when Save is tapped. A hotspot created here has
         * parentId "default" and the requested type, and it joins modelPack.hotspots only when
         * save() adds it.
         */
        fun showDialog(
            activity: AppCompatActivity, modelPack: ModelPack, type: String,
            listener: ManageDefaultHotspotListener
        ): ManageDefaultHotspotDialog {
            var defaultHotspot = modelPack.getDefaultHotspot(type)
            if (defaultHotspot == null) {
                defaultHotspot = HotspotPack()
                defaultHotspot.parentId = "default"
                defaultHotspot.contentType = type
            }

            // No attachment is passed here, so the dialog opens on the stored content only.
            val dialog = ManageDefaultHotspotDialog(activity, modelPack, defaultHotspot, null)
            dialog.listener = listener
            dialog.show()
            return dialog
        }

        /**
         * Lists the model's panoramas in a MaterialDialog with auto-dismiss and outside-touch
         * cancel turned off, so only the Close button or tapping a panorama closes it.
         */
        private fun showSpheres(
            activity: AppCompatActivity, modelPack: ModelPack,
            sphereHotspot: HotspotPack, mImageView360: ImageView360,
            listener: ManageDefaultHotspotListener
        ) {
            val dialog = MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_manage_sphere, false)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .build()
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val recyclerView = dialog.customView!!.findViewById<RecyclerView>(R.id.recycler)
            val btnClose = dialog.customView!!.findViewById<Button>(R.id.btn_close)
            val mAdapter = ManageSphereAdapter(
                activity, modelPack,
                object : ManageSphereAdapter.IManagePanoListener {
                    // Tapping a panorama closes the list and starts SphereActivity for that
                    // hotspot, passing true and the request code 1005. listener.onDismiss is not
                    // called on this path.
                    override fun onPanoClick(hotspotPack: HotspotPack?) {
                        dialog.dismiss()
                        hotspotPack?.let {
                            SphereActivity.start(
                                activity,
                                modelPack,
                                hotspotPack,
                                true,
                                1005
                            )
                        }
                    }

                    // A panorama deleted in the list is passed to imageView360.deleteHotspot.
                    override fun onPanoDeleted(hotspotPack: HotspotPack?) {
                        mImageView360.deleteHotspot(hotspotPack)
                    }
                }
            )

            val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
                activity, RecyclerView.VERTICAL, false
            )
            recyclerView.itemAnimator = SlideDownAlphaAnimator()
            recyclerView.adapter = mAdapter
            recyclerView.layoutManager = mLayoutManager
            // Only the Close button tells the listener, and it passes the interior hotspot that
            // opened this list.
            btnClose.setOnClickListener {
                dialog.dismiss()
                listener.onDismiss(modelPack, sphereHotspot)
            }
            dialog.show()
        }
    }
}
