package com.selvefen.glo3d.view.hotspot

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.attachments.hotspot.LinkDialogHelper
import com.selvefen.glo3d.activity.attachments.hotspot.ManageDefaultHotspotDialog
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.IconEditText
import com.selvefen.glo3d.view.imageview.ImageView360

/**
 * The hotspot dialogs of the edit screens. Picking a file for a default hotspot is handed to the
 * activity when it implements ManageDefaultHotspotDialog.ManageDefaultHotspotListener; otherwise
 * the Add button only closes the dialog.
 */
class HotspotDialogHelper(val activity: Activity) {

    private val appCompatActivity get() = activity as AppCompatActivity

    private val defaultHotspotListener = object : ManageDefaultHotspotDialog.ManageDefaultHotspotListener {
        override fun onDismiss(modelPack: ModelPack, hotspotPack: HotspotPack) {
            (activity as? ManageDefaultHotspotDialog.ManageDefaultHotspotListener)?.onDismiss(modelPack, hotspotPack)
        }

        override fun onPickFileRequest(modelPack: ModelPack, hotspotPack: HotspotPack) {
            (activity as? ManageDefaultHotspotDialog.ManageDefaultHotspotListener)?.onPickFileRequest(modelPack, hotspotPack)
        }
    }

    /**
     * Edits one default hotspot (pdf, sphere, image or youtubeVideo) of the model; attachmentUri
     * is a newly picked file still to be uploaded, or null. onDismiss runs whenever the dialog
     * closes.
     */
    fun showEditDefaultHotspotDialog(
        modelPack: ModelPack, hotspotPack: HotspotPack, attachmentUri: Uri?,
        onDismiss: DialogInterface.OnDismissListener?
    ): ManageDefaultHotspotDialog {
        val dialog = ManageDefaultHotspotDialog(appCompatActivity, modelPack, hotspotPack, attachmentUri)
        dialog.listener = defaultHotspotListener
        dialog.setOnDismissListener(onDismiss)
        dialog.show()
        return dialog
    }

    /**
     * The list for adding or managing the model's default PDF, interior and video.
     */
    fun showMoreDialog(imageView360: ImageView360, modelPack: ModelPack, editFilename: String) {
        ManageDefaultHotspotDialog.manageDefault(appCompatActivity, modelPack, imageView360, defaultHotspotListener)
    }

    /**
     * Edits the title (textContent) and link (urlContent) of a hotspot, e.g. a panorama. The link
     * is stored without its scheme, and text that is not a web address is refused.
     */
    fun showEditHotspotTitleUrlContentDialog(hotspotPack: HotspotPack): MaterialDialog {
        val dialog = MaterialDialog.Builder(activity)
            .customView(R.layout.dialog_hotspot_text_url_content, true)
            .positiveText("Save")
            .negativeText("Cancel")
            .autoDismiss(false)
            .onPositive { dialog, _ ->
                val etUrl = dialog.customView!!.findViewById<IconEditText>(R.id.et_url)
                val etText = dialog.customView!!.findViewById<IconEditText>(R.id.et_text)
                val url = etUrl.editableText.toString().replace("http://", "").replace("https://", "")
                if (!TextUtils.isEmpty(url) && !Patterns.WEB_URL.matcher(url).matches()) {
                    etUrl.error = activity.getString(R.string.error_invalid_url)
                    etUrl.requestFocus()
                    return@onPositive
                }
                hotspotPack.textContent = etText.editableText.toString()
                hotspotPack.urlContent = url
                dialog.dismiss()
            }
            .onNegative { dialog, _ -> dialog.dismiss() }
            .build()

        val etUrl = dialog.customView!!.findViewById<IconEditText>(R.id.et_url)
        val etText = dialog.customView!!.findViewById<IconEditText>(R.id.et_text)
        etUrl.enableClearTextIcon()
        etText.enableClearTextIcon()
        etText.setText(hotspotPack.textContent)
        etUrl.setText(hotspotPack.urlContent)
        etText.requestFocus()
        etText.selectAll()

        dialog.show()
        dialog.setOnDismissListener { Utility.hideKeyboard(activity, 250) }
        return dialog
    }

    fun showEditHotspotVideoUrlContentDialog(modelPack: ModelPack, hotspotPack: HotspotPack): MaterialDialog =
        LinkDialogHelper(appCompatActivity).showEditHotspotVideoUrlContentDialog(hotspotPack)

    fun showEditHotspotEmbedContentDialog(modelPack: ModelPack, hotspotPack: HotspotPack): MaterialDialog =
        LinkDialogHelper(appCompatActivity).showEditHotspotEmbedContentDialog(hotspotPack)
}
