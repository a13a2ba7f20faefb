/*
 * Lists the user's review requests, which are read once from the database, and lets the user
 * attach a screenshot to one of them. Tapping upload on a row stores that row's pack and opens an
 * image picker. The chosen image is copied into app storage under a timestamped name and uploaded
 * to storage. The storage path is then written back into the pack in the database. The pending
 * pack lives in a field between the click and the picker result, so only one upload is tracked at
 * a time.
 */
package com.selvefen.glo3d.activity.freecredits

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.FreeCreditPacks
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.io.File

class FragFreeCredit: Fragment(), ReviewAdapter.ItemListener {

    private lateinit var prefMgr: PrefManager
    private lateinit var mSaveMgr: SaveManager
    private var type: String? = null

    private lateinit var mAdapter: ReviewAdapter
    private lateinit var vRoot: View

    /**
     * Pack chosen by the last upload click. It is read when the uploaded image completes and
     * cleared only after a successful upload.
     */
    private var mCurrentReviewPack: FreeCreditPacks.ReviewPack?=null
    companion object {
        private const val REQUES_PICK_IMAGE = 1000
        /**
         * Creates the fragment for one tab and sets type directly on the instance, not in the
         * fragment arguments.
         */
        fun newInstance(type: String): FragFreeCredit {
            val frag = FragFreeCredit()
            frag.type = type
            return frag
        }

    }

    /**
     * The managers are built here because they need the activity context, and they must exist
     * before any picker result reaches onActivityResult.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        prefMgr = PrefManager(activity)
        mSaveMgr = SaveManager(activity)

        vRoot = inflater.inflate(R.layout.fragment_recycler_view, container, false)

        return vRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created before the database listener below is attached, because that
        // listener adds rows to mAdapter.
        vRoot.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
            mAdapter = ReviewAdapter(activity as AppCompatActivity, this@FragFreeCredit)
            adapter = mAdapter
        }

        // Reads the reviews node once. There are no live updates, so later changes show only when
        // the fragment is recreated.
        DbRef.getInstance().getFreeCreditRef("reviews").addListenerForSingleValueEvent(mReviewListener)
    }

    /**
     * Keeps the pack because onActivityResult receives only the picked image, not which row asked
     * for it.
     */
    override fun onReviewClick(pack: FreeCreditPacks.ReviewPack) {
        mCurrentReviewPack = pack
        choicePhotos(REQUES_PICK_IMAGE)
    }

    private fun choicePhotos(requestCode: Int) {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if ("Samsung".equals(Build.MANUFACTURER, ignoreCase = true)) {
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        }
        startActivityForResult(photoPickerIntent, requestCode)
    }

    /**
     * A cancelled pick does nothing and leaves mCurrentReviewPack set until the next click
     * overwrites it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {


            if (requestCode == REQUES_PICK_IMAGE) {
                // The name is a millisecond timestamp, so two picks get distinct files unless they
                // fall in the same millisecond.
                val pick_filename = System.currentTimeMillis().toString() + ".jpg"

                val pick_dst_pathname = mSaveMgr.getFileFromInt(pick_filename).absolutePath
                val real_src_pathname = data?.data
                // Copies the picked content URI into a local file so the upload can use a plain
                // file URI.
                mSaveMgr.copyFile(requireContext(), real_src_pathname, pick_dst_pathname)

                uploadImage(pick_dst_pathname, pick_filename)
            }
        }
    }

    private fun uploadImage(path: String, filename: String) {
        val dialog = DialogHelper.showWaitingDialog(requireContext(), "Please wait...", "Saving image...")

        // The storage folder is per user and under reviews. The database path set on success is
        // built by hand, so it must match where this reference puts the file.
        val rootRef = StorageRef.getInstance().getPromotionalPhoto(AuthRef.getInstance().getUserId(), "reviews")
        val uri = Uri.fromFile(File(path))

        val imageRef = rootRef.child(filename)
        imageRef.putFile(uri).addOnCompleteListener {
            if (it.isSuccessful) {
                mCurrentReviewPack?.review?.imageFullPath = "UserFiles/${AuthRef.getInstance().getUserId()}/reviews/$filename"
                // The row holds this same pack object, so writing the new path to the database and
                // then calling mAdapter.update lets the row reload its thumbnail.
                mCurrentReviewPack?.let { DbInteractor.getInstance().updateFreeCreditReview(it) }

                DialogHelper.dismissDialog(dialog)
                mAdapter.update()

                mCurrentReviewPack = null
            }
            else {
                DialogHelper.dismissDialog(dialog)
                if (isAdded) Toast.makeText(requireContext(), "Failed to save Background Image!", Toast.LENGTH_LONG).show()
            }
        }
    }

    private val mReviewListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        // Each child becomes a ReviewPack, and only packs passing isValid are added. If nothing is
        // added, an alert explains how to create a review request.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            dataSnapshot.children.forEach {
                val pack = FreeCreditPacks.ReviewPack()
                pack.fillFromDataSnapshot(it)

                if (pack.isValid()) mAdapter.addItem(pack)
            }

            // The isAdded check matters because the callback can arrive after the fragment is
            // detached, when requireContext would throw.
            if(mAdapter.itemCount <= 0 && isAdded) {
                DialogHelper.showAlertDialog(
                    requireContext(),
                    "Empty List",
                    "No reviews found!\nPlease create a review request from the web app. Afterward, upload a screenshot of your review from the mobile application to get your free credits.",
                    "Got It"
                )
            }
        }
    }

}
