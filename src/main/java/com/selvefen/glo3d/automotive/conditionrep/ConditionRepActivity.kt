/*
 * Shows a vehicle silhouette for the exterior or interior condition report and lets the user
 * place, edit, recolor and delete damage hotspots on it. The AutomotivePack arrives as JSON in the
 * intent and is the shared state. Its conditionReportHotspots list holds hotspots of both modes,
 * tagged by parentId, and only those of the current mode are drawn. A single tap creates a pack at
 * the tap's relative position, adds a FlatHotspotPoint view for it and opens
 * ConditionAttachmentActivity. onActivityResult then swaps in the returned pack or, for a
 * cancelled new hotspot, removes it again. Done advances the workflow and Back cancels the step,
 * and both close the screen.
 */
package com.selvefen.glo3d.automotive.conditionrep

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.FlatHotspotPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.hotspot.CropRect
import com.selvefen.glo3d.view.hotspot.damage.FlatHotspotPoint
import com.selvefen.glo3d.view.hotspot.damage.IFlatHotspotPointListener
import com.selvefen.glo3d.view.popup.PopupBuilder
import com.selvefen.glo3d.view.popup.PopupItem

class ConditionRepActivity : ScreenOnActivity() {

    private lateinit var silhouetteContainer: FrameLayout
    private lateinit var ivSilhouette: ImageView
    private lateinit var mainContainer: FrameLayout
    private lateinit var ivIsHidden: ImageView
    /**
     * Deserialized in onCreate before initUI; every handler reads and changes this same instance,
     * and it is passed to setAutoStep after hotspot changes.
     */
    private lateinit var mAutoPack: AutomotivePack
    /**
     * Pixel size of the last bitmap built by getSilhouette, used for the CropRect of each hotspot
     * view; 0 until a silhouette is built.
     */
    private var mSilhouetteWidth: Int = 0
    private var mSilhouetteHeight: Int = 0
    private lateinit var prefMgr: PrefManager
    /**
     * The hotspot view whose attachment screen is open, kept so onActivityResult can remove that
     * view before redrawing the result.
     */
    private var mRequestedFlatHotspotPoint: FlatHotspotPoint? = null
    /**
     * 1 for exterior, 2 for interior; also used as a 1-based index into conditionSilhouettes.
     */
    private var mMode = MODE_EX
    /**
     * Copied into each newly tapped hotspot only; starts true, is flipped by the eye icon and
     * leaves existing hotspots unchanged.
     */
    private var mIsHidden = true


    companion object {

        /**
         * Request codes for the attachment screen; onActivityResult uses them to tell a new
         * hotspot, which is rolled back on cancel, from an edit.
         */
        val REQUEST_NEW_ATTACHMENT = 100
        val REQUEST_EDIT_ATTACHMENT = 101

        val MODE_EX = 1
        val MODE_IN = 2

        fun startEx(context: AppCompatActivity, automotivePack: AutomotivePack) {

            // When the subscription check fails, nothing is started and the caller stays open.
            if (!SubscriptionWarningHlp(context).isValidToRegisterExConditionReport(true)) {
                return
            }

            val intent = Intent(context, ConditionRepActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            intent.putExtra("mode", MODE_EX)
            context.startActivity(intent)
        }

        fun startIn(context: AppCompatActivity, automotivePack: AutomotivePack) {
            if (!SubscriptionWarningHlp(context).isValidToRegisterInConditionReport(true)) {
                return
            }

            val intent = Intent(context, ConditionRepActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            intent.putExtra("mode", MODE_IN)
            context.startActivity(intent)
            // Unlike startEx, the calling activity is closed once the interior report is launched.
            context.finish()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requested after super.onCreate but before setContentView, since window features must be
        // set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_condition_rep)
        prefMgr = PrefManager(this@ConditionRepActivity)

        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        // A missing extra falls back to exterior mode.
        mMode = intent.getIntExtra("mode", MODE_EX)

        initUI()
    }

    private fun initUI() {
        mainContainer = findViewById(R.id.container)
        silhouetteContainer = findViewById(R.id.s_container)
        ivSilhouette = findViewById(R.id.iv_silhouette)
        // mMode - 1 maps MODE_EX to index 0 and MODE_IN to index 1; the !! throws if the pack has
        // no car kind.
        ivSilhouette.setImageBitmap(getSilhouette(mAutoPack.carKindPack!!.conditionSilhouettes[mMode - 1]))


        this.findViewById<View>(R.id.btn_done).setOnClickListener {
            val wfu = WorkFlowUtils(this@ConditionRepActivity, mAutoPack.verticalType)
            wfu.startNextStep(mAutoPack, WorkFlowState.ConditionReport)
            finish()
        }

        this.findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressed() }

        ivIsHidden = findViewById(R.id.iv_hidden)

        ivIsHidden.setOnClickListener {
            mIsHidden = !mIsHidden

            ivIsHidden.setImageResource(if (mIsHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
        }

        val singleTapDetector = GestureDetector(this@ConditionRepActivity, object : GestureDetector.SimpleOnGestureListener() {
            // Called only once the tap is known not to start a double tap, so a quick double tap
            // creates no hotspot.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {

                //create pcr pack
                val pack = FlatHotspotPack()
                // This tag decides which mode's screen shows the hotspot when the list is filtered
                // below.
                pack.parentId = if (mMode == MODE_EX) "exterior" else "interior"
                // The id is one above the highest stored id of both modes, so it stays unique after
                // a delete.
                pack.id = ((mAutoPack.conditionReportHotspots.maxOfOrNull { it.id?.toIntOrNull() ?: 0 } ?: 0) + 1).toString()
                pack.contentType = "plane"
                pack.color = mAutoPack.defaultConditionColor
                pack.icon = mAutoPack.defaultConditionIcon
                // position relative to the silhouette size
                pack.left = (e.x / ivSilhouette.width).toDouble()
                pack.top = (e.y / ivSilhouette.height).toDouble()
                pack.isHidden = mIsHidden

                // This draws the view and launches the attachment screen; the pack is added to the
                // list right after, before that screen can return a result.
                addHostpost(pack, true)

                mAutoPack.conditionReportHotspots.add(pack)

                return true
            }

        })

        ivSilhouette.setOnTouchListener { _, event ->
            singleTapDetector.onTouchEvent(event)
            // Returning true consumes every event, including the down event the detector needs to
            // recognise a tap.
            true
        }


        val pcrs: MutableList<FlatHotspotPack> = ArrayList()
        for (o in mAutoPack.conditionReportHotspots) {
            // Keeps only hotspots whose parentId matches the current mode; the other mode's
            // hotspots stay in the list untouched.
            if (o.parentId == if (mMode == MODE_EX) "exterior" else "interior") {
                pcrs.add(o)
            }
        }


        for (flatHotspotPack in pcrs) {
            addHostpost(flatHotspotPack, false)
        }
    }

    //get silhouette and convert in bitmap
    fun getSilhouette(silhouetteResId: Int): Bitmap? {
        // Non-positive ids and drawables that cannot be loaded give null, and the size fields are
        // then left unchanged.
        if (silhouetteResId > 0) {
            val shape = ContextCompat.getDrawable(this, silhouetteResId) ?: return null

            var bitmap = Bitmap.createBitmap(
                shape.intrinsicWidth,
                shape.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            // The drawable is drawn at its intrinsic size into an ARGB_8888 bitmap of the same
            // size.
            shape.setBounds(0, 0, canvas.width, canvas.height)
            shape.draw(canvas)

            // mirror horizontally for right-hand drive vehicles
            if (mAutoPack.isRightHandDrive) {
                val m = Matrix()
                // A scale of -1 on x swaps left and right; createBitmap with this matrix returns a
                // new mirrored bitmap of the same size, filtered because the last argument is
                // true.
                m.preScale(-1f, 1f)
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    m,
                    true
                )
            }

            mSilhouetteWidth = bitmap.width
            mSilhouetteHeight = bitmap.height
            return bitmap
        }
        return null
    }

    inner class FlatHotspotPointListener : IFlatHotspotPointListener {

        override fun onPointMoveFinished(flatHotspotPack: FlatHotspotPack) {
            //nothing
        }

        override fun onMoreClick(
            flatHotspotPoint: FlatHotspotPoint,
            flatHotspotPack: FlatHotspotPack
        ) {
            val popupItems: MutableList<PopupItem?> = ArrayList()
            // Item ids 0, 1 and 2 are the values matched by the when block below.
            popupItems.add(PopupItem(0, -1, "Edit Content", true))
            popupItems.add(PopupItem(1, -1, "Change Color", true))
            val pi2 = PopupItem(2, -1, "Delete", true)
            pi2.textColor = -638932
            popupItems.add(pi2)

            PopupBuilder.withContext(this@ConditionRepActivity)
                .withLayout(160, 2, 0)
                .withAnchor(flatHotspotPoint)
                .withItems(popupItems)
                .withListener { window, popupItem1 ->
                    window.dismiss()
                    // The popup is dismissed first, so tapping a disabled item still closes it.
                    if (!popupItem1.isEnable) return@withListener
                    when (popupItem1.id) {
                        // Edit reuses the point-click path; the edit flag and orientation passed
                        // here are not read by onPointClick.
                        0 -> onPointClick(true, flatHotspotPack, 0f, flatHotspotPoint)
                        1 -> {
                            // The picker works on a HotspotPack, so a temporary one carries the
                            // current color in.
                            val hotspotPackTmp = HotspotPack()
                            hotspotPackTmp.color = flatHotspotPack.color
                            val cpd = ColorPickerDialog(this@ConditionRepActivity, hotspotPackTmp)
                            cpd.setListener(object : ColorPickerDialog.IColorPickerListener {
                                override fun onColorSelected(
                                    hotspotPack: HotspotPack,
                                    color: Int,
                                    argb: IntArray
                                ) {
                                    // Elements 1 to 3 of the array are joined as comma-separated
                                    // text and element 0 is not stored; update redraws the point
                                    // with the new color.
                                    flatHotspotPack.color =
                                        "${argb[1]},${argb[2]},${argb[3]}"
                                    flatHotspotPoint.update()
                                }

                            })
                            cpd.show()
                        }
                        2 -> {
                            val tempCtx = this@ConditionRepActivity

                            DialogHelper.showAlertDialog(
                                tempCtx,
                                "Delete",
                                "Are you sure you want to delete?",
                                "yes",
                                "no",
                                { listener, _ ->
                                    DialogHelper.dismissDialog(listener)
                                    // The attachment image is named after the pack's filename plus
                                    // .jpg; it is deleted before the view and the list entry are
                                    // dropped.
                                    SaveManager(tempCtx).getFileFromInt(flatHotspotPack.filename + ".jpg")
                                        .delete()
                                    silhouetteContainer.removeView(flatHotspotPoint)

                                    mAutoPack.conditionReportHotspots.remove(flatHotspotPack)
                                })
                        }
                    }
                }
                .build()
                .show()
        }

        override fun onPointClick(
            isInEditMode: Boolean,
            flatHotspotPack: FlatHotspotPack,
            previousOrientation: Float,
            flatHotspotPoint: FlatHotspotPoint
        ) {
            // Remembered so the result handler can replace this exact view.
            mRequestedFlatHotspotPoint = flatHotspotPoint
            ConditionAttachmentActivity.start(
                this@ConditionRepActivity,
                flatHotspotPack,
                mAutoPack.aspectRatio,
                REQUEST_EDIT_ATTACHMENT
            )
        }
    }

    private fun addHostpost(flatHotspotPack: FlatHotspotPack, isNew: Boolean) {
        // The view gets the silhouette view's current on-screen size, against which the pack's
        // fractional left and top are placed.
        val flatHotspotPoint = FlatHotspotPoint(
            this@ConditionRepActivity,
            ivSilhouette.width.toFloat(),
            ivSilhouette.height.toFloat(),
            flatHotspotPack
        )

        flatHotspotPoint.mListener = FlatHotspotPointListener()

        silhouetteContainer.addView(flatHotspotPoint)
        flatHotspotPoint.init(silhouetteContainer, ivSilhouette)
        // The crop bounds use the bitmap's pixel size recorded by getSilhouette.
        flatHotspotPoint.goToEditMode(CropRect(mSilhouetteWidth, mSilhouetteHeight))
        flatHotspotPoint.update()

        // Only new hotspots open the attachment screen from here, with the code that makes a
        // cancel undo them.
        if (isNew) {
            mRequestedFlatHotspotPoint = flatHotspotPoint

            ConditionAttachmentActivity.start(
                this@ConditionRepActivity,
                flatHotspotPack,
                mAutoPack.aspectRatio,
                REQUEST_NEW_ATTACHMENT
            )

        }

        // Runs for every drawn hotspot, including each one restored in initUI.
        PrefManager(this@ConditionRepActivity).setAutoStep(mAutoPack)
    }


    /**
     * Back does not call super; it cancels the workflow step and closes the screen.
     */
    override fun onBackPressed() {
        val wfu = WorkFlowUtils(this@ConditionRepActivity, mAutoPack.verticalType)
        wfu.cancelStep(mAutoPack, WorkFlowState.ConditionReport)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_NEW_ATTACHMENT || requestCode == REQUEST_EDIT_ATTACHMENT) {
            // The result pack is read for any result code; a missing extra passes null to getPack.
            val flatHotspotPack = JsonUtil.getPack(
                data?.getStringExtra("flat_hotspot_pack"),
                FlatHotspotPack::class.java
            )
            if (resultCode == Activity.RESULT_OK) {
                //success
                silhouetteContainer.removeView(mRequestedFlatHotspotPoint)

                // The returned pack is a new object from JSON, so remove drops the stored entry
                // only if FlatHotspotPack equality matches it; add then puts the result at the
                // end.
                mAutoPack.conditionReportHotspots.remove(flatHotspotPack)
                mAutoPack.conditionReportHotspots.add(flatHotspotPack)

                addHostpost(flatHotspotPack, false)
            } else if (requestCode == REQUEST_NEW_ATTACHMENT) {
                SaveManager(this@ConditionRepActivity).getFileFromInt(flatHotspotPack.filename + ".jpg")
                    .delete()
                silhouetteContainer.removeView(mRequestedFlatHotspotPoint)
                mAutoPack.conditionReportHotspots.remove(flatHotspotPack)
                PrefManager(this@ConditionRepActivity).setAutoStep(mAutoPack)
            }
        }
    }
}
