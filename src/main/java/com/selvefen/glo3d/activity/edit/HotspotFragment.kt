/*
 * Edits the hotspots of a 360 image model in a fragment that hosts an image viewer and a row of
 * quick buttons. All edits go to mOldModelPack, a separate copy rebuilt from the JSON of the edit
 * manager's model, and save() hands that copy back. The video, panorama and PDF buttons open
 * dialogs for the model's single default hotspot of each type, and closing those dialogs calls
 * setupQuickButtons to refresh the labels. Hotspots reach the viewer 300 ms after the view is
 * created, and only those that CropRect accepts for the current crop parameters are shown. Lists
 * coming back from the full-screen and panorama editors replace the matching hotspots in the copy.
 */
package com.selvefen.glo3d.activity.edit

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager
import com.selvefen.glo3d.adapter.ManageSphereAdapter
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.hotspot.CropRect
import com.selvefen.glo3d.view.hotspot.HotspotContentManager
import com.selvefen.glo3d.view.hotspot.HotspotDialogHelper
import com.selvefen.glo3d.view.hotspot.IHotspotContentListener
import com.selvefen.glo3d.view.imageview.ImageView360
import com.mikepenz.itemanimators.SlideDownAlphaAnimator
import com.tortelio.adnv.SphereActivity

class HotspotFragment : BaseEditFragment() {
    private lateinit var mSaveMgr: SaveManager
    private lateinit var mDb: DbInteractor

    private lateinit var vRoot: View
    private lateinit var mModelPack: ModelPack
    private var isOpenedFullScreen = false
    private lateinit var contentListener: IHotspotContentListener

    /**
     * Working copy that every method here reads and changes; save() returns this same object, not
     * a snapshot of it.
     */
    lateinit var mOldModelPack: ModelPack
    private lateinit var btnFullscreenMode: Button
    private lateinit var btnAddHotspot: Button
    private lateinit var btnVideo: Button
    private lateinit var btnPanorama: Button
    private lateinit var btnPdf: Button
    private lateinit var btnMore: Button
    private lateinit var btnViewPdf: ImageButton
    private lateinit var btnViewPanorama: Button
    private lateinit var btnViewVideo: ImageButton

    private var showWarnForCrop = false

    /**
     * Runs the delayed hotspot load from initViews; onDestroyView clears it.
     */
    private val mHandler = Handler()

    /**
     * Passed to the default-hotspot dialogs so that the Add/Manage labels and view buttons match
     * the model once a dialog closes.
     */
    private val mQuickBtnChangeListener = DialogInterface.OnDismissListener { setupQuickButtons() }

    /**
     * Maps each view button to the content-type key of its default hotspot; any other id leaves
     * hotspotPack null, so nothing opens.
     */
    private val mViewAttachmentClickListener = View.OnClickListener { view: View ->
        var hotspotPack: HotspotPack? = null
        when (view.id) {
            R.id.btn_view_panorama -> {
                hotspotPack = mOldModelPack.getDefaultHotspot("sphere")
            }
            R.id.btn_view_pdf -> {
                hotspotPack = mOldModelPack.getDefaultHotspot("pdf")
            }
            R.id.btn_view_video -> {
                hotspotPack = mOldModelPack.getDefaultHotspot("youtubeVideo")
            }
            else -> {
            }
        }
        // setupQuickButtons hides these buttons while the matching default hotspot is missing, so
        // this null check only matters if the model changed in between.
        if (hotspotPack != null) {
            HotspotContentManager(requireActivity(), mOldModelPack, hotspotPack).showContent(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        vRoot = inflater.inflate(R.layout.fragment_hotspot, container, false)
        mModelPack = mEditModelMgr.model
        // A JSON round trip yields a new object, so edits made in this fragment do not touch
        // mEditModelMgr.model until the caller takes save().
        mOldModelPack =
            JsonUtil.getPack(JsonUtil.toJson(mEditModelMgr.model), ModelPack::class.java)
        mSaveMgr = SaveManager(activity)
        mDb = DbInteractor.getInstance()

        // The order matters: bindViews assigns img360ModelViewer and the buttons, initViews uses
        // the viewer, and setupQuickButtons needs the buttons bound.
        bindViews()
        initViews()
        setupQuickButtons()
        return vRoot
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        // Drops the pending 300 ms hotspot load so it cannot reach the viewer or activity once the
        // view is gone.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun bindViews() {
        img360ModelViewer = vRoot.findViewById(R.id.img360_model_viewer)
        vControl = vRoot.findViewById(R.id.ll_controls)
        btnFullscreenMode = vRoot.findViewById(R.id.btn_fullscreen_mode)
        btnAddHotspot = vRoot.findViewById(R.id.btn_add_hotspot)
        btnVideo = vRoot.findViewById(R.id.btn_video)
        btnPanorama = vRoot.findViewById(R.id.btn_panorama)
        btnPdf = vRoot.findViewById(R.id.btn_pdf)
        btnMore = vRoot.findViewById(R.id.btn_more)
        btnViewPdf = vRoot.findViewById(R.id.btn_view_pdf)
        btnViewPanorama = vRoot.findViewById(R.id.btn_view_panorama)
        btnViewVideo = vRoot.findViewById(R.id.btn_view_video)
        btnViewPdf.setOnClickListener(mViewAttachmentClickListener)
        btnViewPanorama.setOnClickListener(mViewAttachmentClickListener)
        btnViewVideo.setOnClickListener(mViewAttachmentClickListener)

        btnAddHotspot.setOnClickListener { v: View? -> addNewHotspot() }

        // open video hotspot
        btnVideo.setOnClickListener { v: View? ->
            var hotspot = mOldModelPack.getDefaultHotspot("youtubeVideo")
            // With no default video yet, a new pack is built with the same parent and type keys,
            // so the same dialog serves both adding and editing.
            if (hotspot == null) {
                hotspot = HotspotPack()
                hotspot.setParentId("default")
                hotspot.setContentType("youtubeVideo")
            }

            val dialogHelper = HotspotDialogHelper(activity as EditActivity)
            dialogHelper.showEditDefaultHotspotDialog(
                mOldModelPack, hotspot, null, mQuickBtnChangeListener
            )
        }
        // open sphere hotspot
        btnPanorama.setOnClickListener { v: View? ->
            val firstSphere = mOldModelPack.getDefaultHotspot("sphere")
            if (firstSphere == null) {
                // Only the first panorama goes through the subscription check; if it fails, no
                // dialog opens.
                if (!SubscriptionWarningHlp(activity).isValidToAddInteriorPanorama(
                        true
                    )
                ) {
                    return@setOnClickListener
                }
                val hotspot = HotspotPack()
                hotspot.setParentId("default")
                hotspot.setContentType("sphere")
                val dialogHelper = HotspotDialogHelper(activity as EditActivity)
                dialogHelper.showEditDefaultHotspotDialog(
                    mOldModelPack, hotspot, null, mQuickBtnChangeListener
                )
            } else {
                val context = requireContext()

                // autoDismiss is off, so the dialog closes only through btn_close or a panorama
                // click, both of which call dismiss explicitly.
                val dialog = MaterialDialog.Builder(context)
                    .customView(R.layout.dialog_manage_sphere, false)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .build()
                // Clears the window background so the custom layout's own background shows.
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                val rvSphere = dialog.customView!!
                    .findViewById<RecyclerView>(R.id.recycler)
                val btnClose = dialog.customView!!.findViewById<Button>(R.id.btn_close)

                val listener: ManageSphereAdapter.IManagePanoListener =
                    object : ManageSphereAdapter.IManagePanoListener {
                        override fun onPanoClick(hotspot: HotspotPack?) {
                            // The list dialog closes before SphereActivity starts, and request
                            // code 1005 tags that launch for the host activity's result handling.
                            dialog.dismiss()
                            if (hotspot != null) {
                                SphereActivity.start(
                                    activity as AppCompatActivity, mOldModelPack, hotspot,
                                    true, 1005
                                )
                            }
                        }

                        override fun onPanoDeleted(hotspot: HotspotPack) {
                            // Only the viewer is updated here; the adapter was given mOldModelPack
                            // directly.
                            img360ModelViewer.deleteHotspot(hotspot)
                        }
                    }
                val adapter = ManageSphereAdapter(activity, mOldModelPack, listener)
                val layoutManager = LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false)
                rvSphere.setItemAnimator(SlideDownAlphaAnimator())
                rvSphere.setAdapter(adapter)
                rvSphere.setLayoutManager(layoutManager)
                btnClose.setOnClickListener { v1 -> dialog.dismiss() }
                // Refreshes the quick buttons on any dismissal, so deleting the last panorama
                // turns the button back to "Add 360 Interior".
                dialog.setOnDismissListener { dialog: DialogInterface? ->
                    setupQuickButtons()
                }
                dialog.show()
            }
        }
        // open Pdf hotspot
        btnPdf.setOnClickListener { v: View? ->
            var hotspot = mOldModelPack.getDefaultHotspot("pdf")
            if (hotspot == null) {
                hotspot = HotspotPack()
                hotspot.setParentId("default")
                hotspot.setContentType("pdf")
            }
            val dialogHelper = HotspotDialogHelper(activity as EditActivity)
            dialogHelper.showEditDefaultHotspotDialog(
                mOldModelPack, hotspot, null, mQuickBtnChangeListener
            )
        }

        btnMore.setOnClickListener { v: View? ->
            val dialogHelper = HotspotDialogHelper(activity as EditActivity)
            // The more dialog receives the live viewer together with the working copy and the file
            // being edited.
            dialogHelper.showMoreDialog(
                img360ModelViewer, mOldModelPack,
                mEditModelMgr.editFilename
            )
        }

        showControl()
    }

    private fun initViews() {

        // Initialize 360 model viewer
        val filePath = mEditModelMgr.editFilename
        // The viewer is set up from the edit file and the working copy; fling is off and frame
        // numbers are shown.
        img360ModelViewer.initialize(filePath, mOldModelPack)
        img360ModelViewer.setEnableFling(false)
        img360ModelViewer.showFrameNumber(true)

        // Handle transform view
        btnFullscreenMode.setOnClickListener {
            // Opens the full-screen editor with request code 1378, passing the viewer's reverse
            // flag and the crop params so that editor sees the same framing.
            HotspotActivity.start(
                activity as AppCompatActivity, 1378,
                mEditModelMgr.editFilename, mOldModelPack,
                img360ModelViewer.isReverse, mEditModelMgr.mCropParams
            )
        }

        // load hotspots
        mHandler.postDelayed({

            // check hotspots validate with crop params
            val cropParams = mEditModelMgr.mCropParams

            val cropRect = CropRect(cropParams, mOldModelPack)
            for (hotspot in mOldModelPack.image360Hotspots) {
                if (!cropRect.isValid(hotspot)) continue
                img360ModelViewer.addHotspot(
                    activity as AppCompatActivity,
                    hotspot,
                    cropRect,
                    contentListener
                )
            }
        }, 300)
    }

    // Handle default hotspot quick buttons
    fun setupQuickButtons() {
        // Each of the three types follows the same rule: missing means an "Add" label and a hidden
        // view button, present means a "Manage" label and a visible one.
        if (mOldModelPack!!.getDefaultHotspot("youtubeVideo") == null) {
            btnVideo.text = "Add Video"
            btnViewVideo.visibility = View.GONE
        } else {
            btnVideo.text = "Manage Video"
            btnViewVideo.visibility = View.VISIBLE
        }
        if (mOldModelPack!!.getDefaultHotspot("sphere") == null) {
            btnPanorama.text = "Add 360 Interior"
            btnViewPanorama.visibility = View.GONE
        } else {
            btnPanorama.text = "Manage 360 Interior"
            btnViewPanorama.visibility = View.VISIBLE
        }
        if (mOldModelPack!!.getDefaultHotspot("pdf") == null) {
            btnPdf.text = "Add PDF"
            btnViewPdf.visibility = View.GONE
        } else {
            btnPdf.text = "Manage PDF"
            btnViewPdf.visibility = View.VISIBLE
        }
    }

    /**
     * Returns the working copy itself, including every change made since onCreateView.
     */
    fun save(): ModelPack {
        return mOldModelPack
    }

    /**
     * Update hot spots from full screen
     */
    fun updateHotspotsFromFullscreenEdit(hotspots: List<HotspotPack>) {
        // The flag is only cleared here.
        isOpenedFullScreen = false

        // delete old hot spots from viewer
        val oldHotspots = mOldModelPack!!.image360Hotspots
        for (hotspot in oldHotspots) {
            img360ModelViewer.deleteHotspot(hotspot)
        }
        // delete old hot spots from json
        mOldModelPack!!.hotspots.removeAll(oldHotspots)

        // check hotspots validate with crop params
        val cropParams = mEditModelMgr.mCropParams
        val cropRect = CropRect(cropParams, mOldModelPack)

        // add new hot spots to model pack then add to viewer
        for (hotspot in hotspots) {
            // Every incoming hotspot is stored, even one outside the crop; the crop check below
            // only decides whether it is drawn.
            mOldModelPack!!.hotspots.add(hotspot)

            //add hotspot within screen only
            if (!cropRect.isValid(hotspot)) continue
            img360ModelViewer.addHotspot(
                activity as AppCompatActivity,
                hotspot,
                cropRect,
                contentListener
            )
        }
    }

    fun updateHotspotsFromSphere(hotspots: List<HotspotPack>, rootSphere: HotspotPack) {

        // add to old model pack if not exist
        mOldModelPack!!.hotspots.remove(rootSphere)
        mOldModelPack!!.hotspots.add(rootSphere)

        // add hotspots to model pack
        val oldHotspots = mOldModelPack!!.hotspots
        // Whatever sphereHotspots returns is dropped and the given list is appended; for example,
        // 3 old entries and 2 new ones leave 2.
        val oldSphereHotspots = mOldModelPack!!.sphereHotspots
        oldHotspots.removeAll(oldSphereHotspots)
        oldHotspots.addAll(hotspots)
    }

    /**
     * Add new user interface image360_hotspots
     */
    private fun addNewHotspot() {
        //limit image360 hotspots is 20
        if (mOldModelPack!!.image360Hotspots.size >= 20) {
            DialogHelper.showAlertDialog(
                activity,
                "Hotspot",
                "You can not set more than 20 hotspots.",
                "Ok"
            )
            return
        }
        // create image360_hotspots normal
        val hotspotPosPackHashMap =
            HashMap<Int, HotspotPosPack>()
        // Gives one position entry per frame, keys 0 to frameRate − 1, all at 0.5, 0.5; a
        // frameRate of 36 yields 36 identical entries.
        for (i in 0 until mOldModelPack!!.frameRate) {
            val defPos = HotspotPosPack(0.5, 0.5, true)
            hotspotPosPackHashMap[i] = defPos
        }
        val hotspotPack = HotspotPack()
        // The id comes from DbInteractor and is keyed by the model's owner and id.
        val modelId = mDb.getNewHotspotId(mOldModelPack!!.ownerId, mOldModelPack!!.id)
        hotspotPack.setId(modelId)
        hotspotPack.setLocalFrames(hotspotPosPackHashMap)
        // The type "plane" and parent "360Image" mark this as an image hotspot rather than one of
        // the default quick-button hotspots.
        hotspotPack.setContentType("plane")
        hotspotPack.setParentId("360Image")
        mOldModelPack!!.hotspots.add(hotspotPack)

        val cropParams = mEditModelMgr.mCropParams
        val cropRect = CropRect(cropParams, mOldModelPack)
        // Unlike the load paths, the new hotspot is added to the viewer without a CropRect.isValid
        // check.
        img360ModelViewer.addHotspot(
            activity as AppCompatActivity,
            hotspotPack,
            cropRect,
            contentListener
        )
    }


    companion object {

        /**
         * Sets the lateinit mEditModelMgr and contentListener, which onCreateView and the hotspot
         * loading read.
         */
        fun newInstance(
            editModelManager: EditModelManager, contentListener: IHotspotContentListener
        ): HotspotFragment {
            val fragment = HotspotFragment()
            fragment.mEditModelMgr = editModelManager
            fragment.contentListener = contentListener
            return fragment
        }
    }


    /**
     * These background-process hooks take no action in this fragment.
     */
    override fun onBackgroundProcessStart() {

    }

    override fun onBackgroundProcessFinish() {

    }

}
