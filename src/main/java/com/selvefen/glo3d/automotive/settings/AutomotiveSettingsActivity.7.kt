package com.selvefen.glo3d.automotive.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.DrawableHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager

class AutomotiveSettingsActivity : ConnectionActivity() {
    private lateinit var mPMgr: PrefManager

    private val mDBRef: DbInteractor = DbInteractor.getInstance()

    private var mVerticalTypeId: String = ""

    private lateinit var mNewGeneralSetting: UserSettingPack
    private lateinit var mOrgGeneralSetting: UserSettingPack

    private lateinit var mNewVerticalSetting: UserSettingPack
    private lateinit var mOrgVerticalSetting: UserSettingPack

    private lateinit var tv_theme_preview: TextView

    private lateinit var tv_default_fixed_aspect_ratio: TextView

    private lateinit var switch_two_step_auth_enable: Switch

    /**
     * Reverting the switch would fire the listener again and reopen the dialog, so it is detached
     * first and reattached only after the state is set.
     */
    private fun check2AF(enable: Boolean) {
        DialogHelper.show2AF(this,
            if (enable) 1 else 2)
        { _, which ->
            var isSettingsTFAEnabled = enable
            // 먼저 리스너를 제거한다. (java.lang.IllegalStateException: Listeners should not modify the state of the view they are listening atte)
            switch_two_step_auth_enable.setOnCheckedChangeListener(null)

            // Revert the switch unless the dialog was confirmed
            if (which != DialogAction.POSITIVE) {
                // Any answer other than confirm restores the state the switch had before the user
                // toggled it.
                isSettingsTFAEnabled = !isSettingsTFAEnabled
            }
            mNewGeneralSetting.isSettingsTFAEnabled = isSettingsTFAEnabled
            switch_two_step_auth_enable.isChecked = isSettingsTFAEnabled
            switch_two_step_auth_enable.setOnCheckedChangeListener { _, isChecked -> check2AF(isChecked) }
        }
    }

    companion object {
        val REQUEST_CODE_360CAMERA_TYPE: Int = 4
        val REQUEST_CODE_BANNERS: Int = 11

        /**
         * Members without spinCapture get the basic settings screen; either screen returns its
         * result to the caller under requestCode.
         */
        fun start(context: AppCompatActivity, requestCode: Int) {
            val pm = PrefManager(context)
            val intent =
                if (pm.membership.spinCapture) {
                    Intent(context, AutomotiveSettingsActivity::class.java)
                } else {
                    Intent(context, AutomotiveBasicSettingsActivity::class.java)
                }
            context.startActivityForResult(intent, requestCode)
        }
    }

    internal fun setIcon(iconText: String?, tv: TextView) {
        // Null or empty shows the "auto" label with no icon; otherwise the label is cleared and
        // only the icon is shown.
        if (iconText.isNullOrEmpty()) {
            tv.text = "auto"
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            tv.text = ""
            val hp = HotspotPack()
            hp.icon = iconText
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(hp.iconRes, 0, 0, 0)
        }
    }

    internal fun setColor(s: String?, cv: CardView) {
        val hp = HotspotPack()
        // Null is passed on as an empty string.
        hp.color = s?:""
        cv.setCardBackgroundColor(hp.iconColor)
    }

    internal fun onThemeChanged() {
        val hp = HotspotPack()
        val bg = mPMgr.userProfile.themeBgColor
        // Throws if the profile has no theme background colour.
        hp.color = bg!!
        val tc = if (mPMgr.userProfile.isThemeTextWhite) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        tv_theme_preview.setTextColor(tc)
        DrawableHelper.withContext(this)
            .withDrawable(R.drawable.selector_rounded_bordered)
            .withColorCode(hp.iconColor)
            .tint()
            .applyToBackground(tv_theme_preview)
    }


    private fun onAspectRatioChanged(aspectRatioValue: Double, aspectRatioTitle: String) {
        // A custom background is replaced by the default one for the new ratio, but only after the
        // user confirms; without confirmation neither the ratio nor its label changes.
        if (mNewVerticalSetting.isCustomVTBg) {
            val imgPath = mNewVerticalSetting.vtBackgroundFullPath
            val thumbUrl = StorageRef.getInstance().getThumbUrlFromFullPath(imgPath)

            DialogHelper.showConfirmChangeAspectRatioDialog(
                this, thumbUrl, aspectRatioTitle) { dialog, _ ->
                dialog.dismiss()
                updateAspectRatio(true, aspectRatioValue, aspectRatioTitle)
            }
        } else {
            updateAspectRatio(false, aspectRatioValue, aspectRatioTitle)
        }
    }

    private fun updateAspectRatio(reset: Boolean, aspectRatioValue: Double, aspectRatioTitle: String) {
        tv_default_fixed_aspect_ratio.text = aspectRatioTitle

        if (reset) {
            mNewVerticalSetting.vtBackgroundFullPath =
                DbImagePack.defaultVTT().getFullPath(aspectRatioValue)
            mNewVerticalSetting.vtBackgroundTitle = DbImagePack.defaultVTT().title
            mNewGeneralSetting.defaultFixedAspectRatio = aspectRatioValue
        } else {
            // The background is kept and only its path is rewritten for the new ratio.
            mNewVerticalSetting.vtBackgroundFullPath =
                DbImagePack.getNewAspect(
                    mNewVerticalSetting.vtBackgroundFullPath, aspectRatioValue)
            mNewGeneralSetting.defaultFixedAspectRatio = aspectRatioValue
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_360CAMERA_TYPE) {
                // Throws if a result comes back OK without the selected_camera_title extra.
                val entry: String = data?.getStringExtra("selected_camera_title")!!
                mNewVerticalSetting.ex360CameraType = entry
                setup360ExteriorCameraTypeUI()
            }
        }
    }

    override fun onBackPressed() {

        val orgVerticalSetting = JsonUtil.toJson(mOrgVerticalSetting)
        val newVerticalSetting = JsonUtil.toJson(mNewVerticalSetting)
        val orgGeneralSetting = JsonUtil.toJson(mOrgGeneralSetting)
        val newGeneralSetting = JsonUtil.toJson(mNewGeneralSetting)

        // Settings are compared by their JSON form, so any differing field counts as unsaved and
        // brings up the dialog.
        if (orgVerticalSetting == newVerticalSetting &&
            orgGeneralSetting == newGeneralSetting) {
            finish()
            return
        }

        MaterialDialog.Builder(this)
            .title("Save")
            .content("Would you like to leave without saving the changes?")
            .positiveText("Save")
            .negativeText("Do Not Save")
            .neutralText("Cancel")
            .onPositive { _, _ -> save(true) }
            .onNegative { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .onNeutral { dialog, _ -> dialog.dismiss() }
            .build().show()
    }

    /**
     * Saves both settings, then copies them into the originals so a later back press finds no
     * unsaved changes; the dialog is dismissed, the toast shown and, when close is true, the
     * activity finished one second later on the main thread.
     */
    fun save(close: Boolean) {
        // Show the waiting dialog box
        val d = DialogHelper.showWaitingDialog(this, "Saving",
            "Please wait...")

        var isAspectRatioChanged: Boolean

        isAspectRatioChanged =
            mNewGeneralSetting.defaultFixedAspectRatio != mOrgVerticalSetting.defaultFixedAspectRatio

        mDBRef.updateVerticalSetting(mVerticalTypeId, mNewVerticalSetting)

        mDBRef.updateGeneralSetting(mNewGeneralSetting, isAspectRatioChanged)

        // Copy new data to original data
        var json = JsonUtil.toJson(mNewVerticalSetting)
        // A JSON round trip gives the original its own copy, so later edits to the new settings do
        // not also change it.
        mOrgVerticalSetting = JsonUtil.getPack(json, UserSettingPack::class.java)

        json = JsonUtil.toJson(mNewGeneralSetting)
        mOrgGeneralSetting = JsonUtil.getPack(json, UserSettingPack::class.java)

        // Close the waiting dialog box and finish
        Handler(Looper.getMainLooper()).postDelayed({
            d.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()
            if (close) {
                finish()
            }
        }, 1000L)
    }
}
