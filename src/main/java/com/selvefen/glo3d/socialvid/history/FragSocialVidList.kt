/*
 * Shows the social video packs of one SocialType, taken from the hosting SocialVidListActivity, in
 * a RecyclerView with an empty-state overlay. Tapping a row opens a share preview, and the options
 * action opens a ListDialog whose entries depend on the pack's type and upload state. One listener
 * dispatches on the chosen entry's text to preview, share, rename, delete, upload or download the
 * consent image. Downloads reuse a file already in internal storage and fetch from Firebase
 * Storage only when it is missing.
 */
package com.selvefen.glo3d.socialvid.history

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.socialvid.dialog.RenameSocialDialog
import com.selvefen.glo3d.socialvid.dialog.SaveSocialDialog
import com.selvefen.glo3d.socialvid.dialog.ShareSocialDialog
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

class FragSocialVidList: Fragment(), SocialVidAdapter.SocialVidListener {

    /**
     * Set only through newInstance and used as the key for the activity's getItems; a fragment
     * built any other way keeps it null.
     */
    private var mSocialType: SocialType? = null

    private lateinit var vRoot: View
    private lateinit var prefMgr: PrefManager
    internal lateinit var saveMgr: SaveManager
    internal lateinit var mSocialVidAdapter: SocialVidAdapter

    companion object {
        /**
         * Assigns the type straight to the field instead of through fragment arguments.
         */
        fun newInstance(type: SocialType): FragSocialVidList {
            var frag = FragSocialVidList()
            frag.mSocialType = type
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        prefMgr = PrefManager(activity)
        saveMgr = SaveManager(activity)
        return inflater.inflate(R.layout.frag_social_video_content, container, false)!!.apply {
            // Kept so onViewCreated and setupListView can look up child views after inflation.
            vRoot = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // Turns off the pull gesture; the list is filled once from the activity's items, not
        // refreshed here.
        vRoot.findViewById<SwipeRefreshLayout>(R.id.swipe_container).isEnabled = false
        val recyclerView: RecyclerViewEmpSupport = vRoot.findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        mSocialVidAdapter = SocialVidAdapter(activity as AppCompatActivity, saveMgr, this)
        recyclerView.adapter = mSocialVidAdapter

        // The cast requires this fragment to be hosted by SocialVidListActivity, otherwise it
        // throws ClassCastException.
        mSocialVidAdapter.addItems((activity as SocialVidListActivity).getItems(mSocialType))

        // Runs after addItems so itemCount reflects the loaded items.
        setupListView()
    }

    /**
     * Shows the empty-state overlay when the adapter holds no items and hides only the container
     * otherwise; it is called again after each delete.
     */
    private fun setupListView() {
        if (mSocialVidAdapter.itemCount == 0) {
            vRoot.findViewById<View>(R.id.v_empty_list).visibility = View.VISIBLE
            vRoot.findViewById<View>(R.id.iv_empty_list).visibility = View.VISIBLE
            vRoot.findViewById<View>(R.id.tv_title_empty_list).visibility = View.VISIBLE
            vRoot.findViewById<View>(R.id.tv_sub_title_empty_list).visibility = View.GONE

            (vRoot.findViewById<View>(R.id.tv_title_empty_list) as TextView).text =
                "Nothings to show!"
        } else {
            vRoot.findViewById<View>(R.id.v_empty_list).visibility = View.GONE
        }
    }

    override fun onSocialVidClick(socialVidPack: SocialVidPack) {
        ShareSocialDialog(requireActivity() as AppCompatActivity, "Preview").share(socialVidPack)
    }

    /**
     * The type is derived from the pack's own type and contentType rather than from mSocialType.
     */
    override fun onSocialVidOptions(pack: SocialVidPack) {
        showOption(pack, SocialType.getEnum(pack.type, pack.contentType))
    }

    private fun showOption(socialVidPack: SocialVidPack, socialType: SocialType) {
        // Dispatches on the displayed text, so each label here must match a string added to
        // optionsText below exactly, or the choice falls into the empty else branch.
        val listener = ListDialog.OnListDialogItemListener { _, _, _, itemText ->
            when (itemText) {
                "Preview" -> {
                    // ACTION_VIEW on the remote link throws ActivityNotFoundException if no
                    // installed app can handle the URI.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(socialVidPack.fileLink)
                        )
                    )}
                "Share Media" ->  {
                    ShareSocialDialog(requireActivity() as AppCompatActivity, "Share")
                        .share(socialVidPack)}

                "Share Link" -> {
                    // Sends the link as plain text directly, without a chooser.
                    Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, socialVidPack.fileLink)
                        type = "text/plain"
                    }.also {
                        startActivity(it)
                    }
                }
                "Rename", "Edit VIN/Stock#" -> {
                    // Both labels open the same rename dialog, and the adapter row is replaced
                    // only when the dialog reports it was not canceled.
                    val dialog = RenameSocialDialog(socialVidPack)
                    dialog.show(childFragmentManager, object: RenameSocialDialog.SaveSocialListener {
                        override fun onSocialSaved(isCanceled: Boolean, newSocialVidPack: SocialVidPack) {
                            dialog.dismiss(childFragmentManager)
                            if (!isCanceled) {
                                mSocialVidAdapter.update(newSocialVidPack)
                            }
                        }
                    })
                }
                "Download Consent" -> {
                    download(socialVidPack.consentFilename) {
                        // Spaces become underscores and a timestamp is appended, e.g. name "Blue
                        // Car" at millis 1000 gives "Blue_Car_1000.jpg"; a null name yields
                        // "null_1000.jpg".
                        val imgName = "${socialVidPack.name?.replace(" ", "_")}_${System.currentTimeMillis()}.jpg"
                        val destPath = "${saveMgr.recreateExternalPath("CustomerConsents", false)}${File.separator}${imgName}"
                        saveMgr.copyImageFromInToExt(it.absolutePath, destPath)
                        DialogHelper.showAlertDialog(requireContext(), "Consent", "Image consent has been saved successfully.\n" +
                                "You can locate it at the following path:\n" +
                                "Pictures/Glo3d/CustomerConsents/${imgName}", "Ok")
                    }
                }
                "Delete" -> DialogHelper.showAlertDialog(
                    activity,
                    "Delete ${socialType.contentType}",
                    "Are you sure you want to delete ${socialVidPack.name}?",
                    "Delete", "Cancel"
                ) { dialog, _ ->
                    DialogHelper.dismissDialog(dialog)
                    // The database record goes first, then the local files, then the adapter row,
                    // and setupListView runs last so the overlay appears when the final item is
                    // removed.
                    DbInteractor.getInstance().deleteSocialVid(socialVidPack.id)
                    saveMgr.deleteSocialPackFiles(socialVidPack)
                    mSocialVidAdapter.delete(socialVidPack)
                    setupListView()
                }
                "Upload" -> upload(socialVidPack, socialType)
                else -> {}
            }
        }

        // Only types other than GeneralVideo and CarSpecificVideo get "Download Consent", and only
        // CarSpecificVideo gets "Edit VIN/Stock#".
        val optionsText = when (socialType) {
            SocialType.GeneralVideo -> java.util.ArrayList<String?>().apply {
                add("Preview")
                add("Rename")
                add("Share Media")
                add("Share Link")
                add("Delete")
            }
            SocialType.CarSpecificVideo -> java.util.ArrayList<String?>().apply {
                add("Preview")
                add("Rename")
                add("Share Media")
                add("Share Link")
                add("Edit VIN/Stock#")
                add("Delete")
            }
            else -> java.util.ArrayList<String?>().apply {
                add("Preview")
                add("Rename")
                add("Share Media")
                add("Share Link")
                add("Download Consent")
                add("Delete")
            }
        }

        if (!socialVidPack.isUploaded) {
            // Inserted at index 0 so "Upload" is listed first for packs not yet uploaded.
            optionsText.add(0,"Upload")
        }

        // create and show dialog
        val dialog = ListDialog(requireContext(), optionsText)
        dialog.setListener(listener)
        // Falls back to "Untitled" when the name is null or empty.
        dialog.show(if ((socialVidPack.name?.length ?: 0) > 0) socialVidPack.name!! else "Untitled")
    }

    private fun upload(pack: SocialVidPack, socialType: SocialType) {
        // Holds the file names handed to the upload dialog. For "abc.mp4", a happy-customer photo
        // or video also queues "consent_abc.jpg", and a video also queues "thumb_abc.jpg".
        val slList = LinkedBlockingQueue<String>()
        // LinkedBlockingQueue rejects null, so put throws NullPointerException if filename is
        // null.
        slList.put(pack.filename)
        if (socialType === SocialType.HappyCustomerPic || socialType === SocialType.HappyCustomerVid) {
            slList.put("consent_" + pack.filename?.replace(".mp4", ".jpg"))
        }
        // Checked separately from the happy-customer test, so a happy-customer video queues all
        // three names.
        if (pack.contentType == "video") {
            slList.put("thumb_" + (pack.filename?.replace(".mp4", ".jpg") ?: null))
        }

        val dialog = SaveSocialDialog(socialType)
        dialog.showAsUpload(childFragmentManager, object: SaveSocialDialog.SaveSocialListener {
            override fun onJobFinished(isCanceled: Boolean, socialVidPack: SocialVidPack?, shareRequested: Boolean) {
                dialog.dismiss(childFragmentManager)
                // Refreshes the row with the pack passed in, regardless of isCanceled and ignoring
                // the pack the dialog returns.
                mSocialVidAdapter.update(pack)
            }
        }, pack, slList)
    }

    /**
     * Shows a waiting dialog and hands the file to function once it is local; function is not
     * called on failure, but the dialog is dismissed on every path.
     */
    private fun download(filename: String, function:(File) -> Unit) {
        val dialog = DialogHelper.showWaitingDialog(requireContext(),"Downloading", "Please wait...")
        val destFile = saveMgr.getFileFromInt(filename)
        // A file already in internal storage is reused without any network request.
        if (destFile.exists()) {
            dialog.dismiss()
            function.invoke(destFile)
            return
        }

        // Fetches from the signed-in user's storage path into the same internal file that the
        // existence check above looks at.
        StorageRef.getInstance()
            .getSocialVidRef(AuthRef.getInstance().userId, filename)
            .getFile(destFile).addOnCompleteListener {
                dialog.dismiss()
                if (it.isSuccessful) {
                    function.invoke(destFile)
                } else {
                    // Removes any partial file on failure so a later call does not take it for a
                    // finished download.
                    destFile.delete()
                }
            }
    }
}
