/*
 * Edits the name of a social video or photo pack and, for car-specific videos, its VIN and stock
 * number. show removes any dialog under the same tag, shows this one and stores the listener.
 * onViewCreated fills the fields from the pack. Save writes the edits into the pack, sends them to
 * DbInteractor and reports to the listener two seconds later. Cancel reports at once, and neither
 * button dismisses the dialog itself.
 */
package com.selvefen.glo3d.socialvid.dialog

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.ext.hideKeyboard
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.view.IconEditText

class RenameSocialDialog() : DialogFragment() {
    /**
     * Set only by the one-argument constructor, so a rebuilt instance never has it.
     */
    lateinit var socialVidPack: SocialVidPack
        private set

    /**
     * The pack and the listener live only in this object, so a dialog that the system rebuilds
     * through the no-argument constructor closes at once.
     */
    constructor(socialVidPack: SocialVidPack) : this() {
        this.socialVidPack = socialVidPack
    }

    private lateinit var tvLoading: TextView
    private lateinit var flLoading: FrameLayout

    private lateinit var tvTitle: TextView

    private lateinit var etTitle: IconEditText
    private lateinit var etVin: IconEditText
    private lateinit var etStock: IconEditText

    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button

    /**
     * Set only by show, so it is null on an instance the system rebuilds.
     */
    private var mListener : SaveSocialListener? = null

    interface SaveSocialListener{
        fun onSocialSaved(isCanceled: Boolean, socialVidPack: SocialVidPack)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_social_edit, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Leaving here keeps the code below from reading the unset pack.
        if (mListener == null) {
            dismiss()
            return
        }
        dialog?.run {
            window?.run {
                setBackgroundDrawableResource(R.color.black)
            }
        }
        // Back and outside taps do nothing, so only the two buttons report a result.
        dialog?.setCancelable(false)

        tvLoading = view.findViewById(R.id.tv_loading)
        flLoading = view.findViewById(R.id.fl_loading)

        tvTitle = view.findViewById(R.id.tv_title)

        etTitle = view.findViewById(R.id.et_title)
        etVin = view.findViewById(R.id.et_vin)
        etStock = view.findViewById(R.id.et_stock)

        btnSave = view.findViewById(R.id.btn_save)
        btnCancel = view.findViewById(R.id.btn_cancel)

        etVin.filters = arrayOf(InputFilter.AllCaps())

        flLoading.visibility = View.GONE

        val socialType = SocialType.getEnum(socialVidPack.type, socialVidPack.contentType)
        // Only HappyCustomerPic is titled a photo, and every other type is titled a video.
        val title = if(socialType == SocialType.HappyCustomerPic){
            "Photo"
        }else{
            "Video"
        }

        tvTitle.text = "Edit ${title} Info"

        etTitle.setText(socialVidPack.name.toString())
        etVin.setText(socialVidPack.vin.toString())
        etStock.setText(socialVidPack.stockNumber.toString())

        // Hidden fields keep the pack's old values, and those values are still sent in the update
        // on save.
        if(socialType != SocialType.CarSpecificVideo){
            etVin.visibility = View.GONE
            etStock.visibility = View.GONE
        }

        btnSave.setOnClickListener {
            hideKeyboard()
            // Nothing in this class hides the overlay again, so it stays until something else
            // closes the dialog.
            flLoading.visibility = View.VISIBLE

            socialVidPack.name = etTitle.editableText.toString()

            if(socialType == SocialType.CarSpecificVideo) {
                socialVidPack.vin = etVin.editableText.toString()
                socialVidPack.stockNumber = etStock.editableText.toString()
            }

            DbInteractor.getInstance().updateSocialVid(socialVidPack.id, socialVidPack.name, socialVidPack.vin, socialVidPack.stockNumber)

            // Waits a fixed 2000 ms rather than for the update to finish, then reports isCanceled
            // as false.
            Handler(Looper.myLooper()!!).postDelayed({
                mListener?.onSocialSaved(false, socialVidPack)
            }, 2000)

        }

        btnCancel.setOnClickListener {
            hideKeyboard()
            // Passes true with the pack left unchanged, because only Save copies the fields into
            // it.
            mListener?.onSocialSaved(true, socialVidPack)
        }

    }

    fun show(manager: FragmentManager, listener: SaveSocialListener){
        dismiss(manager)
        super.show(manager, "save_social_dialog")
        // This runs after super.show, which works because the show transaction commits later,
        // before onViewCreated.
        mListener = listener
    }

    fun dismiss(manager: FragmentManager) {
        manager.findFragmentByTag("save_social_dialog")?.let {
            (it as androidx.fragment.app.DialogFragment).dismiss()
        }
    }

}
