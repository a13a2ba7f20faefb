/*
 * Gets the file behind a saved social entry from the user's storage folder, using a local copy
 * when one already exists. It then either sends the file with a share intent or opens it in a
 * viewer, depending on whether action is exactly "Share". Both paths expose the file through the
 * app's FileProvider authority and grant the receiving app read access.
 */
package com.selvefen.glo3d.socialvid.dialog

import android.content.ClipData
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.SaveManager
import java.io.File

class ShareSocialDialog(val activity: AppCompatActivity, val action: String) {
    private val saveMgr: SaveManager = SaveManager(activity)

    fun share(socialVidPack: SocialVidPack?) {
        // A null pack is ignored without any message.
        if (socialVidPack == null) return

        // contentType "image" maps to JPEG; any other value is treated as video.
        val mimeType = if (socialVidPack.contentType == "image") "image/jpeg" else "video/*"
        download(socialVidPack.finalFilename!!) { file ->
            if(action == "Share") {
                share(file.absolutePath, mimeType)
            } else {
                preivew(file.absolutePath, mimeType)
            }
        }
    }

    private fun preivew(path: String, mimeType: String) {
        val authority = activity.applicationContext.packageName + ".fileprovider"
        val uri = FileProvider.getUriForFile(activity, authority, File(path))

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, mimeType)
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
        // Checking for a handler first avoids the exception startActivity throws when no app can
        // open the type.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, "No application found to open this file.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun share(path: String, mimeType: String) {
        val authority = activity.applicationContext.packageName + ".fileprovider"
        val uri = FileProvider.getUriForFile(activity, authority, File(path))

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The grant flags apply to URIs in the intent's data and clipData, so the stream URI is
        // also placed in clipData.
        intent.clipData = ClipData.newRawUri("", uri)
        activity.startActivity(intent)
    }

    /**
     * Downloads Social Post File
     *
     * @param filename    filename to save, should be exactly the same as remote finalFilename
     * @param listener    returns the location of local file
     */
    private fun download(filename: String, listener: (File) -> Unit) {
        // The waiting dialog appears even for a cached file and is dismissed straight away in that
        // case.
        val dialog = DialogHelper.showWaitingDialog(activity, "Downloading", "Please wait...")
        val file = saveMgr.getFileFromInt(filename)
        // An existing local file is used as is, with no check against the remote copy.
        if (file.exists()) {
            dialog.dismiss()
            listener(file)
            return
        } else {
            StorageRef.getInstance()
                    .getSocialVidRef(AuthRef.getInstance().userId, filename)
                    .getFile(file)
                    .addOnCompleteListener { task ->
                        dialog.dismiss()
                        if (task.isSuccessful) {
                            listener(file)
                        } else {
                            // A failed download deletes the partial file so the exists check does
                            // not later treat it as complete; the listener is not called.
                            file.delete()
                        }
                    }
        }
    }

}
