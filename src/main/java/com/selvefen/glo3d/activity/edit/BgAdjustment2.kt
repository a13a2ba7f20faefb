/*
 * Lets the user request automatic background removal (white) or background blur for the model
 * being edited, with a subscription check first. Turning on a switch opens a dialog that fills a
 * ModelPack. Confirming shows a waiting dialog, and when that dialog is dismissed the request is
 * sent, either through EditActivity's save-and-submit or straight to DbInteractor before the
 * activity closes. The progress bar is shown as soon as the view is created and hidden by
 * onBackgroundProcessFinish. Instances come from newInstance, which sets the model manager and the
 * original-model flag.
 */
package com.selvefen.glo3d.activity.edit

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.ImageProcessing
import com.yalantis.ucrop.view.widget.doubleseekbar.DoubleSideSeekBar

class BgAdjustment2 : BaseEditFragment() {
    /**
     * Set only by newInstance and forwarded to OrderBGRemovalActivity when a professional order is
     * placed.
     */
    private var isOriginalModel = false
    private var isShowProfessionalBGRemoval = false

    private lateinit var vRoot: View
    private lateinit var sbObjectDetection: DoubleSideSeekBar
    private lateinit var sbPerimeter: DoubleSideSeekBar
    private lateinit var sbEdgeOrBlurLevel: DoubleSideSeekBar
    private lateinit var tvEdgeOrBlurLevel: TextView
    private lateinit var switchBGRemove: Switch
    private lateinit var switchBGBlur: Switch
    private lateinit var mSubscribWarning: SubscriptionWarningHlp

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup? , savedInstanceState : Bundle?) : View {
        val view = inflater.inflate(R.layout.fragment_bg_adjustment, container, false)

        vRoot = view

        // Must be created before initViews attaches the switch listeners, because they query it.
        mSubscribWarning = SubscriptionWarningHlp(activity)

        initViews()
        initializeModelViewer()

        // Shows the progress bar right away, and only onBackgroundProcessFinish hides it again.
        onBackgroundProcessStart()
        onFingerUp()
        return vRoot
    }

    private fun initViews() {
        vControl = vRoot.findViewById(R.id.ll_controls)
        showControl()
        img360ModelViewer = vRoot.findViewById(R.id.img360_model_viewer)

        sbObjectDetection = vRoot.findViewById(R.id.sb_object_detection)
        sbPerimeter = vRoot.findViewById(R.id.sb_perimeter)
        sbEdgeOrBlurLevel = vRoot.findViewById(R.id.sb_edge_blur_level)
        tvEdgeOrBlurLevel = vRoot.findViewById(R.id.tv_edge_blur_level)

        switchBGBlur = vRoot.findViewById(R.id.switch_blur)
        switchBGRemove = vRoot.findViewById(R.id.switch_remove)
        // Both switches are cleared before their listeners are attached, so this initial state
        // does not trigger the check or the dialog.
        switchBGRemove.isChecked = false
        switchBGBlur.isChecked = false

        // Only turning a switch on does anything. If the subscription check fails, the switch is
        // reset, which runs this listener again with false and stops there.
        switchBGRemove.setOnCheckedChangeListener { button : CompoundButton? , onSwitch : Boolean ->
            if (onSwitch && !mSubscribWarning.isValidToBackgroundRemove(true)) {
                switchBGRemove.isChecked = false
                return@setOnCheckedChangeListener
            }

            if (onSwitch)
                showAutoRemoveBgAlign(ImageProcessing.BackgroundRequest.White)
        }

        switchBGBlur.setOnCheckedChangeListener { button : CompoundButton? , onSwitch : Boolean ->
            if (onSwitch && !mSubscribWarning.isValidToBackgroundBlur(true)) {
                switchBGBlur.isChecked = false
                return@setOnCheckedChangeListener
            }

            if (onSwitch)
                showAutoRemoveBgAlign(ImageProcessing.BackgroundRequest.Blur)
        }

        vRoot.findViewById<View>(R.id.ll_order_professional_bg_removal).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View) {
                orderProfessionalBGRemoval()
            }
        })

        vRoot.findViewById<View>(R.id.ll_order_professional_bg_removal).visibility = View.GONE
    }

    private fun orderProfessionalBGRemoval() {
        val msg = mSubscribWarning.professionalBgMsg1
        DialogHelper.showAlertDialog(activity, null, msg,
                "Order", "Later", object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog : MaterialDialog , which : DialogAction) {
                dialog.dismiss()
                // Uses request code 1006. The non-null assertion throws if the fragment is no
                // longer attached to an activity.
                OrderBGRemovalActivity.start(this@BgAdjustment2.activity!!, 1006, mEditModelMgr.model, this@BgAdjustment2.isOriginalModel)
            }
        })
    }

    private fun showAutoRemoveBgAlign(request : ImageProcessing.BackgroundRequest) {
        // Left empty here and filled by the dialog. Its bgActions and isImageBackgroundRequested
        // are read later, when the waiting dialog is dismissed.
        val pack = ModelPack()
        val posListener = object : View.OnClickListener {
            override fun onClick(view: View) {

                // The dialog must tag the clicked view with a Boolean. True takes the
                // save-and-submit path and false sends the request directly.
                val saveAll = view.tag as Boolean

                val waitingDialog = DialogHelper.showWaitingDialog(activity,
                        "Submit order", getString(R.string.please_wait_dots))

                // Submission is tied to dismissal, so any way the waiting dialog closes sends the
                // request.
                waitingDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(di: DialogInterface) {
                        if (saveAll)
                            (activity as EditActivity).saveAndSubmitRequest(pack.bgActions, pack.isImageBackgroundRequested)
                        else {
                            // The request uses the model id from mEditModelMgr, and the activity
                            // closes right after it is sent.
                            DbInteractor.getInstance().requestAutoRemoveBlurBgAlign(mEditModelMgr.model.id, pack.bgActions, pack.isImageBackgroundRequested)
                            activity!!.finish()
                        }
                    }
                })

                // dismissing the waiting dialog submits the request

                Handler().postDelayed({
                    // Runs 1200 ms after confirmation, and the dismissal triggers the listener
                    // above.
                    DialogHelper.dismissDialog(waitingDialog)
                }, 1200)
            }
        }

        // When the dialog is cancelled, only the switch matching this request is turned off, Blur
        // for blur and the remove switch otherwise. Its listener then does nothing because the
        // value is false.
        val negListener = object : View.OnClickListener {
            override fun onClick(v : View) {
                if (request == ImageProcessing.BackgroundRequest.Blur)
                    switchBGBlur.isChecked = false
                else
                    switchBGRemove.isChecked = false
            }
        }

        // The activity's file-changed state is passed to the dialog together with the pack and
        // both listeners.
        val fileChanged = (activity as EditActivity).isFileChanged()

        DialogHelper.showRequestBGRemoveOrAlignDialog2(activity, fileChanged, request, pack, posListener, negListener)
    }

    override fun onBackgroundProcessStart() {
        val visibility = View.VISIBLE
        vRoot.findViewById<View>(R.id.prg_bar).visibility = visibility
    }

    override fun onBackgroundProcessFinish() {
        // Called when background work ends and undoes the visible state set at creation.
        val visibility = View.GONE
        vRoot.findViewById<View>(R.id.prg_bar).visibility = visibility
    }

    companion object {
        /**
         * Sets the fields directly on the new fragment, so mEditModelMgr is ready before
         * onCreateView and the listeners use it.
         */
        fun newInstance(editModelManager : EditModelManager, isOriginal : Boolean) : BgAdjustment2 {

            val fragment = BgAdjustment2()
            fragment.mEditModelMgr = editModelManager
            fragment.isOriginalModel = isOriginal
            return fragment
        }
    }
}
