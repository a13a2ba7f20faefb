/*
 * A fragment screen with a model viewer and a switch that asks for an alignment request. Turning
 * the switch on first checks subscription eligibility, then opens a request dialog that fills a
 * ModelPack. Confirming shows a waiting dialog for 1200 ms. When that dialog closes, the fragment
 * either saves and submits through EditActivity or sends the request through DbInteractor and
 * closes the activity. Cancelling turns the switch back off without firing its listener.
 */
package com.selvefen.glo3d.activity.edit

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.ImageProcessing

class AlignmentFragment2 : BaseEditFragment() {

    private lateinit var vRoot: View
    private lateinit var mSubscribWarning: SubscriptionWarningHlp
    private var mWaitingDialog: MaterialDialog? = null
    private lateinit var switchAlign: Switch
    private var isOriginalModel: Boolean = false
    private val mChangeAlignListener = CompoundButton.OnCheckedChangeListener { bv, isOn ->
        if (isOn && !mSubscribWarning.isValidToAlignmentAdjustment(true)) {
            // Unchecking here runs this listener again with isOn false, which matches neither
            // branch, so no dialog opens.
            switchAlign.isChecked = false
        } else if (isOn) {
            showAutoRemoveBgAlign()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        vRoot = inflater.inflate(R.layout.fragment_alignment, container, false)
        mSubscribWarning = SubscriptionWarningHlp(activity as Context)
        initViews()
        // initViews runs first so vControl and img360ModelViewer are assigned before the inherited
        // setup calls that follow.
        initializeModelViewer()
        // The progress bar is shown from creation until onBackgroundProcessFinish hides it.
        onBackgroundProcessStart()
        onFingerUp()
        return vRoot
    }

    private fun initViews() {
        vControl = vRoot.findViewById(R.id.ll_controls)
        showControl()
        img360ModelViewer = vRoot.findViewById(R.id.img360_model_viewer)
        switchAlign = vRoot.findViewById(R.id.switch_align)
        switchAlign.setOnCheckedChangeListener(mChangeAlignListener)
    }



    private fun showAutoRemoveBgAlign() {
        // The dialog helper receives this pack, and its bgActions and isImageBackgroundRequested
        // are read only later, when the waiting dialog is dismissed.
        val mPack = ModelPack()
        val onPositiveClick = object : View.OnClickListener {
            override fun onClick(bv: View?) {
                // The clicked button's tag tells whether pending edits are saved before submitting
                val isContinue = bv?.tag as Boolean
                val waitingDialog = DialogHelper.showWaitingDialog(activity as Context, "Submit order",
                        getString(R.string.please_wait_dots))
                // The submit work runs on dismissal, so it starts only after the delayed dismiss
                // below.
                waitingDialog.setOnDismissListener {
                    if (isContinue) {
                        (activity as EditActivity).saveAndSubmitRequest(mPack.bgActions, mPack.isImageBackgroundRequested)
                    } else {
                        DbInteractor.getInstance().requestAutoRemoveBlurBgAlign(
                                mEditModelMgr.model.id,
                                mPack.bgActions,
                                mPack.isImageBackgroundRequested)
                        // The activity is closed right after the request call; only the save path
                        // keeps it open.
                        activity!!.finish()
                    }
                }
                // A Handler built with no argument posts to the looper of the current thread, here
                // the thread running the click.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        DialogHelper.dismissDialog(waitingDialog)
                    }
                }, 1200)
            }
        }
        val onNegativeClick = object : View.OnClickListener {
            override fun onClick(bv: View?) {
                selectOff()
            }
        }
        val fileChanged = (activity as EditActivity).isFileChanged
        DialogHelper.showRequestBGRemoveOrAlignDialog2(activity as Context, fileChanged,
                ImageProcessing.BackgroundRequest.Alignment, mPack, onPositiveClick, onNegativeClick)
    }

    private fun selectOff() {
        // The listener is removed while unchecking, so mChangeAlignListener does not run for this
        // change, then it is attached again.
        switchAlign.setOnCheckedChangeListener(null)
        switchAlign.isChecked = false
        switchAlign.setOnCheckedChangeListener(mChangeAlignListener)
    }

    override fun onBackgroundProcessStart() {
        val prgBar = vRoot.findViewById<View>(R.id.prg_bar)
        prgBar.visibility = View.VISIBLE
    }

    override fun onBackgroundProcessFinish() {
        val prgBar = vRoot.findViewById<View>(R.id.prg_bar)
        prgBar.visibility = View.GONE
    }

    companion object {
        /**
         * The fields are set directly on the new instance, so mEditModelMgr is ready when the
         * request reads the model id.
         */
        fun newInstance(editModelManager: EditModelManager, isOriginal: Boolean): AlignmentFragment2 {
            val fragment = AlignmentFragment2()
            fragment.mEditModelMgr = editModelManager
            fragment.isOriginalModel = isOriginal
            return fragment
        }
    }
}
