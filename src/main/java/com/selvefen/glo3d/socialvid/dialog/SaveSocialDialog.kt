/*
 * Collects a name and publish/share switches for a captured photo or video, records a new social
 * entry, moves the media into the user media folder and uploads its files to storage. save builds
 * the entry and a queue of filenames, in order: the media file, an optional consent image and, for
 * videos, a thumbnail. upload then takes one name per pass and calls itself again from each
 * storage completion callback until the queue is empty. The listener hears the outcome once: when
 * the queue runs out, when the network is missing, or on Cancel. showAsUpload skips the form and
 * uploads a pack and queue that are passed in.
 */
package com.selvefen.glo3d.socialvid.dialog

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.ext.hideKeyboard
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.socialvid.ImageOverlay
import com.selvefen.glo3d.socialvid.video.utils.VideoThumbnailExtractor
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.IconEditText
import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class SaveSocialDialog() : DialogFragment() {
    /**
     * Set only by the secondary constructor; the listener check in onViewCreated returns before
     * this is read, so a dialog rebuilt without arguments never touches it unset.
     */
    lateinit var socialType: SocialType
        private set

    /**
     * The listener, the contents and an upload in progress live only in this object, so a dialog
     * that the system rebuilds through the no-argument constructor closes at once.
     */
    constructor(socialType: SocialType) : this() {
        this.socialType = socialType
    }

    private lateinit var tvTitle: TextView
    private lateinit var etTitle: IconEditText
    private lateinit var flLoading: FrameLayout
    private lateinit var tvLoading: TextView
    private lateinit var llPublish: LinearLayout
    private lateinit var tvPublish: TextView
    private lateinit var swPublish: Switch
    private lateinit var llShare: LinearLayout
    private lateinit var tvShare: TextView
    private lateinit var swShare: Switch
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button

    /**
     * vin and stockNumber are copied into the new pack only when they are non-null.
     */
    private var vin: String? = null

    /**
     * Set through setContents before Save is pressed; save renames these files into the media
     * folder rather than copying them.
     */
    private var consentImageFile: File? = null
    private var mediaContentFile: File? = null
    private lateinit var mSaveMgr: SaveManager
    private var stockNumber: String? = null

    private var mListener: SaveSocialListener? = null
    /**
     * Used only in upload mode; show only schedules the fragment transaction, so these fields, set
     * right after it, are in place by the time onViewCreated reads them.
     */
    private var mUploadFiles: BlockingQueue<String>? = null
    private var mSocialPack: SocialVidPack? = null
    private var isUploadMode: Boolean = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_social_save, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mListener == null) {
            dismiss()
            return
        }
        dialog?.window?.setBackgroundDrawableResource(R.color.black)
        // Back presses and outside touches do not close the dialog; Cancel reports isCanceled =
        // true to the listener instead.
        dialog?.setCancelable(false)

        mSaveMgr = SaveManager(requireContext())

        tvLoading = view.findViewById(R.id.tv_loading)
        flLoading = view.findViewById(R.id.fl_loading)
        tvTitle = view.findViewById(R.id.tv_title)
        etTitle = view.findViewById(R.id.et_title)
        llPublish = view.findViewById(R.id.ll_publish)
        tvPublish = view.findViewById(R.id.tv_publish)
        swPublish = view.findViewById(R.id.switch_publish)
        llShare = view.findViewById(R.id.ll_share)
        tvShare = view.findViewById(R.id.tv_share)
        swShare = view.findViewById(R.id.switch_share)
        btnSave = view.findViewById(R.id.btn_save)
        btnCancel = view.findViewById(R.id.btn_cancel)
        flLoading.visibility = View.GONE

        // Only HappyCustomerPic gets the Photo wording and the overlay path in save; every other
        // type is handled as a video.
        val caption = if (socialType == SocialType.HappyCustomerPic) "Photo" else "Video"
        tvTitle.text = "$caption Name"
        etTitle.hint = "$caption Name"
        tvPublish.text = "Publish $caption"
        tvShare.text = "Share $caption"
        // The title and both switches are read when Save is clicked, not when the dialog opens.
        btnSave.setOnClickListener { v ->
            save(socialType, etTitle.editableText.toString(), swPublish.isChecked, swShare.isChecked)
        }
        btnCancel.setOnClickListener { v ->
            mListener?.onJobFinished(true, null, false)
        }
        /** Upload Mode */
        if (isUploadMode) {
            hideKeyboard(this@SaveSocialDialog)
            flLoading.visibility = View.VISIBLE
            tvLoading.text = "Preparing..."
            // The flag starts true and upload ANDs in each transfer result, so a single failed
            // file leaves it false.
            mSocialPack?.isUploaded = true
            upload(mSocialPack!!, mUploadFiles!!)
        }
    }

    fun setContents(consentImageFile: File?, mediaContentFile: File?, vin: String?, stock: String?) {
        this.consentImageFile = consentImageFile
        this.mediaContentFile = mediaContentFile
        this.vin = vin
        this.stockNumber = stock
    }


    fun show(manager: FragmentManager, listener: SaveSocialListener) {
        // Closes any dialog already registered under the shared tag before this one is added.
        dismiss(manager)

        show(manager, "save_social_dialog")
        mListener = listener
        isUploadMode = false
    }

    /**
     * show resets isUploadMode to false, so the flag must be set to true after show returns.
     */
    fun showAsUpload(manager: FragmentManager, listener: SaveSocialListener, pack: SocialVidPack, uploadFiles: BlockingQueue<String>) {
        show(manager, listener)
        mSocialPack = pack
        this.mUploadFiles = uploadFiles
        isUploadMode = true
    }

    fun dismiss(manager: FragmentManager) {
        val prev = manager.findFragmentByTag("save_social_dialog")
        if (prev != null) {
            (prev as DialogFragment).dismiss()
        }
    }

    /**
     * Example: with a timestamp of 1700000000000 and an ext of ".mp4", the media becomes
     * 1700000000000.mp4 and the queue holds that name, then consent_1700000000000.jpg if a consent
     * image exists, then thumb_1700000000000.jpg.
     */
    private fun save(socialType: SocialType, title: String, isPublish: Boolean, isShare: Boolean) {
        hideKeyboard(this)
        flLoading.visibility = View.VISIBLE
        tvLoading.text = "Preparing..."

        // The queue is unbounded, so put never blocks, and names are uploaded first in, first out.
        val processingFiles : BlockingQueue<String> = LinkedBlockingQueue()
        val timestamp = System.currentTimeMillis()
        val socialPack = SocialVidPack().apply {
            this.type = socialType.socialType
            contentType = socialType.contentType
            createTimestamp = timestamp
            filename = "$timestamp${socialType.ext}"
            id = DbInteractor.getInstance().newSocialVidId
            name = title
            isAutoShare = isPublish
            isUploaded = false
            this@SaveSocialDialog.vin?.let { this.vin = it }
            this@SaveSocialDialog.stockNumber?.let{  this.stockNumber = it }
        }

        // The entry is stored with isUploaded false before any file moves; upload writes the final
        // flag once the queue is empty.
        DbInteractor.getInstance().saveNewSocialVid(socialPack)
        val finalFile = mSaveMgr.getFileFromInt(socialPack.filename)
        mediaContentFile?.renameTo(finalFile)
        processingFiles.put(socialPack.filename)

        /** Move Consent Image to User Media Folder (if Any) */
        consentImageFile?.let { consentImage ->
            consentImage.renameTo(mSaveMgr.getFileFromInt("consent_$timestamp.jpg"))
            processingFiles.put("consent_$timestamp.jpg")
        }

        /** Process Images */
        if (socialType == SocialType.HappyCustomerPic) {
            // For photos, the overlay result is written over the final file, and uploading starts
            // only when the callback delivers the bitmap.
            ImageOverlay(requireContext(), finalFile.absolutePath).getOverly(object : ImageOverlay.IBitmapRequest {
                override fun onBitmapReady(bitmap: Bitmap?) {
                    mSaveMgr.saveBitmap(bitmap, finalFile.absolutePath)
                    socialPack.isUploaded = true
                    upload(socialPack, processingFiles)
                }
            })
        }
        /** Processing Video */
        else {
            val thumbnailFile = mSaveMgr.getFileFromInt("thumb_$timestamp.jpg")
            val bitmapThumb = VideoThumbnailExtractor.extractThumbnail(finalFile.absolutePath)

            mSaveMgr.saveBitmap(bitmapThumb, thumbnailFile.absolutePath)
            // The thumbnail is queued last, after the media and consent names, so it is uploaded
            // last.
            processingFiles.put("thumb_$timestamp.jpg")
            socialPack.isUploaded = true
            upload(socialPack, processingFiles)
        }
    }

    /**
     * Runs once per file: each storage completion calls it again, and the network check repeats on
     * every pass. When the network is missing, the listener gets isUploaded false and the stored
     * entry is left as saved.
     */
    private fun upload(socialPack: SocialVidPack, processingFiles: BlockingQueue<String>) {
        tvLoading.text = "Saving..."
        if(!Utility.isNetworkAvailable()) {
            socialPack.isUploaded = false
            mListener?.onJobFinished(false, socialPack, swShare.isChecked)
            Toast.makeText(activity, "Please check your internet connection!", Toast.LENGTH_SHORT).show()
            return
        }

        // Example: with three files where only the second fails, the flag goes true, then false,
        // then stays false, and false is stored.
        if (processingFiles.isEmpty()) {
            DbInteractor.getInstance().updateSocialVid(socialPack.id, socialPack.isUploaded)

            mListener?.onJobFinished(false, socialPack, swShare.isChecked)
            return
        } else {
            // take does not wait here, because the queue was just checked to be non-empty.
            val filename = processingFiles.take()
            val file = mSaveMgr.getFileFromInt(filename)
            StorageRef.getInstance()
                    .getSocialVidRef(AuthRef.getInstance().userId, filename)
                    .putFile(Uri.fromFile(file))
                    .addOnCompleteListener { task -> // next
                        socialPack.isUploaded = socialPack.isUploaded && task.isSuccessful
                        upload(socialPack, processingFiles)
                    }
        }
    }

    interface SaveSocialListener {
        /**
         * isCanceled is true only from the Cancel button, which passes a null pack; shareRequested
         * is the share switch state when the job ends.
         */
        fun onJobFinished(isCanceled: Boolean, socialVidPack: SocialVidPack?, shareRequested: Boolean)
    }
}
