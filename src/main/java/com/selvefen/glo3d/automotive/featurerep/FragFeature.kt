/*
 * Hosts one feature category's list in a FeatureReportAdapter and handles its callbacks: taking a
 * photo, showing it full screen, removing it and passing edits to the host activity, which must be
 * a BaseFeatureRepActivity. The category comes in through newInstance and is also kept as JSON in
 * the arguments, so onCreateView can rebuild it. A capture request stores the tapped pack in
 * requestedPack, and onActivityResult later moves the new file, marks the pack as an image and
 * sends it through the adapter's update().
 */
package com.selvefen.glo3d.automotive.featurerep

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.common.FullScreenImageDialog2
import com.selvefen.glo3d.automotive.imagecapture.ImageCaptureActivity
import com.selvefen.glo3d.automotive.pack.FeatureCategoryPack
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager

import java.io.File

class FragFeature : Fragment(), FeatureReportAdapter.FeatureItemListener {

    private var featureCategoryPack: FeatureCategoryPack? = null

    private lateinit var mSaveMgr: SaveManager
    private lateinit var mFeatureReportAdapter: FeatureReportAdapter

    private var requestedPack: FeaturePack? = null

    private lateinit var vRoot: View

    companion object {
        private const val REQUEST_CAPTURE = 100

        fun newInstance(featureCategoryPack: FeatureCategoryPack): FragFeature {
            return FragFeature().apply {
                this.featureCategoryPack = featureCategoryPack
                // A copy kept for a page rebuilt by the system, which gets only its arguments.
                arguments = Bundle().apply { putString("category", JsonUtil.toJson(featureCategoryPack)) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mSaveMgr = SaveManager(activity)
        vRoot = inflater.inflate(R.layout.fragment_recycler_view, container, false)

        val vRecyclerView: RecyclerView = vRoot.findViewById(R.id.recycler)
        vRecyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        vRecyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        mFeatureReportAdapter = FeatureReportAdapter(activity as AppCompatActivity, this)
        vRecyclerView.adapter = mFeatureReportAdapter

        if (featureCategoryPack == null) {
            // This runs only when the field is empty, as after the system rebuilds the page; if
            // the pack is still null after parsing, the elvis below shows an empty list.
            featureCategoryPack = JsonUtil.getPack(arguments?.getString("category"), FeatureCategoryPack::class.java)
        }
        val list = featureCategoryPack?.featureList ?: arrayListOf()
        mFeatureReportAdapter.addItems(list.toMutableList())

        // Invisible placeholder item at the end of the list
        val fakePack = FeaturePack()
        fakePack.contentType = "fake"
        mFeatureReportAdapter.addItem(fakePack)

        return vRoot
    }

    override fun onFeatureRequestCaptureImage(pack: FeaturePack) {
        requestedPack = pack
        // The output path is named after the pack id, so id 7 gives 7.jpg in SaveManager's
        // location.
        val intFilename = "${pack.id}.jpg"
        val outputPath = mSaveMgr.getFileFromInt(intFilename).absolutePath

        // The cast assumes the host activity is a BaseFeatureRepActivity; any other host would
        // throw ClassCastException.
        val aspectRatio = (activity as BaseFeatureRepActivity).aspectRatio()
        startActivityForResult(ImageCaptureActivity.getIntent(requireActivity() as AppCompatActivity, outputPath, aspectRatio, 0, "", 1638400), REQUEST_CAPTURE)
    }

    override fun onFeatureRequestShowImage(pack: FeaturePack) {
        FullScreenImageDialog2(pack.filename, pack.featureType, pack.textContent, requireActivity()).show()
    }

    override fun onFeatureRequestDeleteImage(pack: FeaturePack) {
        // Puts the pack back in the no-image state; update() with false also turns its switch off,
        // redraws the row and reports the change to the host.
        pack.contentType = "plane"
        pack.filename = ""
        mFeatureReportAdapter.update(pack, false)
    }

    /**
     * Every adapter update ends here, so the host activity learns of toggles, captures and
     * deletions alike.
     */
    override fun onFeatureUpdate(pack: FeaturePack) {
        (activity as BaseFeatureRepActivity).updateFeature(pack)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CAPTURE -> {
                    if (requestedPack != null) {
                        val millis = System.currentTimeMillis()
                        // The stored name comes from the current time, so 123456 millis gives
                        // 123456.jpg, not from the id-based path given to the capture screen.
                        val filename = "$millis" + ".jpg"
                        val requestedPack = requestedPack!!
                        requestedPack.contentType = "image"
                        requestedPack.filename = filename

                        // The capture screen reports the written file in the "filename" extra, and
                        // it is moved to the time-based name before the row is redrawn, because
                        // the adapter reads the bitmap from that name.
                        val srcFilePath = data!!.getStringExtra("filename")
                        if (srcFilePath != null) {
                            val srcFile = File(srcFilePath)
                            srcFile.renameTo(mSaveMgr.getFileFromInt(filename))
                        }
                        // Passing true marks the feature as checked once it has a photo.
                        mFeatureReportAdapter.update(requestedPack, true)
                    }
                }
            }
        }
    }
}
