/*
 * Lets the user pick, size-check, upload and switch on or off a header and a footer banner shown
 * over a car preview, then save those settings. onCreate binds the views and asks the database
 * once for the user settings. The listener fills a working copy and a baseline copy from the same
 * snapshot, and only then calls initUI, which wires the switches and pick buttons and loads the
 * background. Picked images return through onActivityResult, are copied to a temporary file,
 * checked for size and uploaded; a successful upload stores the new filename in the working copy
 * and redraws. Leaving compares both copies as JSON to decide whether to ask about unsaved
 * changes.
 */
package com.selvefen.glo3d.automotive.settings.banners

import android.app.Activity
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.settings.vtt.ImageOverlay
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.photography.cam.getAspectRatioText
import com.selvefen.glo3d.photography.cam.getBgSize
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File

import kotlin.math.abs

class BannerImagesActivity : ScreenOnActivity() {

    /**
     * Working copy changed by the switches and by uploads. It stays uninitialized until the
     * settings listener fires, so onBackPressed and save check isInitialized before touching it.
     */
    private lateinit var mUserSetting: UserSettingPack

    /**
     * Baseline for change detection, filled from the snapshot separately so edits to mUserSetting
     * do not reach it; save replaces it with the saved state.
     */
    private lateinit var mOrgUserSetting: UserSettingPack

    private lateinit var mSaveMgr: SaveManager

    private lateinit var mPMgr: PrefManager

    private lateinit var switch_top_banner_enable: Switch
    private lateinit var switch_bottom_banner_enable: Switch
    private lateinit var iv_car: ImageView
    private lateinit var iv_background: ImageView
    private lateinit var iv_top_banner: ImageView
    private lateinit var iv_bottom_banner: ImageView
    private lateinit var btn_choose_top_banner: LinearLayout
    private lateinit var btn_choose_bottom_banner: LinearLayout
    private lateinit var tv_aspect_ratio: TextView
    private lateinit var loading_view_background: LinearLayout

    private fun hasVTT(): Boolean {
        return mPMgr.getMembership().virtualTurntable
    }

    /**
     * One-shot read: both packs are built before initUI runs, because initUI and its listeners
     * read mUserSetting. A cancelled read closes the screen instead of showing it without
     * settings.
     */
    private val mUserSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mUserSetting = UserSettingPack()
            mUserSetting.fillFromDataSnapshot(dataSnapshot)

            mOrgUserSetting = UserSettingPack()
            mOrgUserSetting.fillFromDataSnapshot(dataSnapshot)

            mPMgr.setUserSettings(mOrgUserSetting)

            initUI()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * Views are bound before the database request, so they already exist when the callback calls
     * initUI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banner_images)

        mSaveMgr = SaveManager(this)
        mPMgr = PrefManager(this)

        setupToolbar()
        setupUI()

        DbRef.getInstance().userSettingRef.addListenerForSingleValueEvent(mUserSettingsListener)
    }

    private fun setupToolbar() {
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)

            this@BannerImagesActivity.title = "Banners"
        }
    }

    private fun setupUI() {
        tv_aspect_ratio = findViewById(R.id.tv_aspect_ratio)
        switch_top_banner_enable = findViewById(R.id.switch_top_banner_enable)
        switch_bottom_banner_enable = findViewById(R.id.switch_bottom_banner_enable)

        btn_choose_top_banner = findViewById(R.id.btn_choose_top_banner)
        btn_choose_bottom_banner = findViewById(R.id.btn_choose_bottom_banner)
        iv_car = findViewById(R.id.iv_car)
        loading_view_background = findViewById(R.id.loading_view_background)
        iv_background = findViewById(R.id.iv_background)
        iv_bottom_banner = findViewById(R.id.iv_bottom_banner)
        iv_top_banner = findViewById(R.id.iv_top_banner)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)

        return true
    }

    /**
     * The up button goes through onBackPressed so it gets the same unsaved-changes prompt; the
     * toolbar save passes false, which keeps the screen open.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.action_save -> {
                save(false)
                return true
            }
        }

        return false
    }

    /**
     * The result is set to OK as soon as the settings have loaded, so the caller gets OK even if
     * the user leaves without saving.
     */
    private fun initUI() {
        setResult(Activity.RESULT_OK)

        tv_aspect_ratio.text =
            "Model Aspect Ratio: " + getAspectRatioText(mUserSetting.defaultFixedAspectRatio)

        switch_top_banner_enable.isChecked = mUserSetting.isTopBannerEnable
        switch_bottom_banner_enable.isChecked = mUserSetting.isBottomBannerEnable

        val activity = this

        // Turning a banner on without a chosen file is refused. Setting the switch back to false
        // fires this listener again with false, which takes the else branch: the flag is stored as
        // false and updateVisual runs.
        switch_top_banner_enable.setOnCheckedChangeListener { button, value ->
            if ((value && activity.mUserSetting.topBannerFilename.isEmpty())) {
                button.isChecked = false
                DialogHelper.showAlertDialog(activity, null, "Please select a header image first!", "Got It")
            } else {
                activity.mUserSetting.isTopBannerEnable = value

                updateVisual()
            }
        }

        switch_bottom_banner_enable.setOnCheckedChangeListener { button, value ->
            if ((value && activity.mUserSetting.bottomBannerFilename.isEmpty())) {
                button.isChecked = false
                DialogHelper.showAlertDialog(activity, null, "Please select a footer image first!", "Got It")

            } else {
                activity.mUserSetting.isBottomBannerEnable = value

                updateVisual()
            }
        }

        btn_choose_top_banner.setOnClickListener { choicePhotos(REQUEST_CHOOSE_TOP_BANNER) }
        btn_choose_bottom_banner.setOnClickListener { choicePhotos(REQUEST_CHOOSE_BOTTOM_BANNER) }

        // The ratio is compared for exact equality, so 1.778 gives -24, 1.5 gives 9, and any other
        // value, such as 1.333, gives 43. The margin is in pixels, the unit MarginLayoutParams
        // uses.
        val fixedRatio = mUserSetting.defaultFixedAspectRatio

        // Shift the car image so it fits the model aspect ratio
        val verticalMargin = when (fixedRatio) {
            1.778 -> -24
            1.5 -> 9
            else -> 43
        }

        val carlp = (iv_car.layoutParams as ViewGroup.MarginLayoutParams)
        carlp.bottomMargin = verticalMargin

        // The loading cover stays up until the background bitmap arrives. The callback does
        // nothing once the activity is finishing; otherwise updateVisual decides when to hide the
        // cover.
        loading_view_background.visibility = View.VISIBLE

        ImageOverlay(this@BannerImagesActivity).getVirtualTurntableBackground(
            object : ImageOverlay.IBitmapRequest {
                override fun onBitmapReady(bitmap: Bitmap) {
                    if (!isFinishing) {
                        iv_background.setImageBitmap(bitmap)
                        updateVisual()
                    }
                }
            }, hasVTT()
        )
    }

    /**
     * Each flag starts true for a disabled banner, so only enabled banners are waited for. The
     * callbacks capture these local vars and see each other's updates. With both banners enabled,
     * the final call passes (true, false, false) and the cover stays; after the top arrives it is
     * (true, true, false); after the bottom, all are true and the cover is hidden.
     */
    private fun updateVisual() {
        loading_view_background.visibility = View.VISIBLE

        var isBgLoaded = true
        var isTopBannerLoaded = !mUserSetting.isTopBannerEnable
        var isBottomBannerLoaded = !mUserSetting.isBottomBannerEnable

        val overlay = ImageOverlay(this@BannerImagesActivity)

        if (mUserSetting.isTopBannerEnable) {
            iv_top_banner.visibility = View.VISIBLE

            overlay.getBanner(mUserSetting.topBannerFilename, object : ImageOverlay.IBitmapRequest {
                override fun onBitmapReady(bitmap: Bitmap) {
                    isTopBannerLoaded = true

                    iv_top_banner.setImageBitmap(bitmap)

                    setupLoadingView(isBgLoaded, isTopBannerLoaded, isBottomBannerLoaded)
                }
            })
        } else {
            iv_top_banner.visibility = android.view.View.INVISIBLE
        }

        // Unlike the top banner, the bottom view becomes visible only once its bitmap has arrived.
        if (mUserSetting.isBottomBannerEnable) {
            overlay.getBanner(mUserSetting.bottomBannerFilename, object : ImageOverlay.IBitmapRequest {
                override fun onBitmapReady(bitmap: Bitmap) {
                    iv_bottom_banner.visibility = View.VISIBLE
                    isBottomBannerLoaded = true

                    iv_bottom_banner.setImageBitmap(bitmap)

                    setupLoadingView(isBgLoaded, isTopBannerLoaded, isBottomBannerLoaded)
                }
            })
        } else {
            iv_bottom_banner.visibility = android.view.View.INVISIBLE
        }

        // With neither banner enabled, this call sees all flags true and hides the cover at once.
        setupLoadingView(isBgLoaded, isTopBannerLoaded, isBottomBannerLoaded)
    }

    /**
     * The cover is GONE only when all three parts are ready; any false keeps it visible.
     */
    private fun setupLoadingView(isBgLoaded: Boolean, isTopBannerLoaded: Boolean, isBottomBannerLoaded: Boolean) {
        loading_view_background.visibility = if (isBgLoaded && isTopBannerLoaded && isBottomBannerLoaded)
            View.GONE
        else
            View.VISIBLE
    }

    /**
     * src is passed as the request code so onActivityResult can tell which banner was picked. On
     * Samsung devices the intent becomes ACTION_GET_CONTENT with a PNG type.
     */
    private fun choicePhotos(src: Int) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if ("Samsung".equals(Build.MANUFACTURER, ignoreCase = true)) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png")
            intent.action = Intent.ACTION_GET_CONTENT
        }

        startActivityForResult(intent, src)
    }

    /**
     * Cancelled picks and other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_BOTTOM_BANNER || requestCode == REQUEST_CHOOSE_TOP_BANNER) {
                getBgSize(mUserSetting.defaultFixedAspectRatio)

                val im = data?.data

                // The picked content is copied into the same internal file on every pick. The
                // bitmap is decoded only to read its size and is recycled right away.
                val tmp = mSaveMgr.getFileFromInt("tmp_banner.png")
                val path = tmp.absolutePath

                mSaveMgr.copyFile(this, im, path)

                val bmp = mSaveMgr.getBitmapFromInt("tmp_banner.png")
                val width = bmp.width
                val height = bmp.height
                bmp.recycle()

                // The height limit is 295 for the header and 210 for the footer.
                val maxHeight =
                    if (requestCode == REQUEST_CHOOSE_TOP_BANNER) (300) - 5 else 210

                // Banner must be about 1920px wide; the height limit depends on the banner position
                if ((abs(width - 1920) <= 90) && (height >= 95) && (height <= maxHeight)) {
                    uploadImage(path, requestCode == REQUEST_CHOOSE_TOP_BANNER)
                } else DialogHelper.showAlertDialog(
                    this@BannerImagesActivity, "Error",
                    "The resolution of the selected image is not valid.\nValid Size: 1920px * [100px..280px]", "GOT IT"
                )
            }
        }
    }

    /**
     * The stored name is the current time in milliseconds plus ".png", under the user's image
     * folder. The waiting dialog is dismissed in both branches.
     */
    private fun uploadImage(path: String, isTopBanner: Boolean) {
        val dialog = DialogHelper.showWaitingDialog(this, "Please wait...", "Saving image...")
        val name = System.currentTimeMillis().toString() + ".png"
        StorageRef.getInstance().getUserDbImageRef(AuthRef.getInstance().userId, name).putFile(Uri.fromFile(File(path)))
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (isTopBanner) {
                        mUserSetting.topBannerFilename = name
                        mUserSetting.isTopBannerEnable = true
                        // If the switch was off, checking it fires its listener; the filename is
                        // now set, so the listener enables the banner and calls updateVisual
                        // before the explicit call below.
                        switch_top_banner_enable.isChecked = true
                    } else {
                        mUserSetting.bottomBannerFilename = name
                        mUserSetting.isBottomBannerEnable = true
                        switch_bottom_banner_enable.isChecked = true
                    }

                    DialogHelper.dismissDialog(dialog)
                    updateVisual()
                } else {
                    DialogHelper.dismissDialog(dialog)
                    Toast.makeText(
                        this@BannerImagesActivity, "Failed to save Image!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * If the settings never loaded there is nothing to compare, so the screen just closes.
     */
    override fun onBackPressed() {
        if (!::mUserSetting.isInitialized || !::mOrgUserSetting.isInitialized) {
            finish()
            return
        }

        // Any difference in the JSON form of the two packs counts as unsaved. Save stores and then
        // exits after the delay, Do Not Save discards, and Cancel stays on the screen.
        if (JsonUtil.toJson(mOrgUserSetting) != JsonUtil.toJson(mUserSetting)) {
            val activity = this

            MaterialDialog.Builder(this).title("Save")
                .content("Would you like to leave without saving the changes?")
                .positiveText("Save")
                .negativeText("Do Not Save").neutralText("Cancel")
                .onPositive { dialog, which ->
                    activity.save(true)
                }.onNegative { dialog, which ->
                    dialog.dismiss()
                    finish()
                }.onNeutral { dialog, which -> dialog.dismiss() }.build().show()
        } else {
            finish()
        }
    }

    /**
     * Also called from the back prompt with andExit true. It does nothing until the settings have
     * loaded.
     */
    fun save(andExit: Boolean) {
        if (!::mUserSetting.isInitialized) return

        val dialog = DialogHelper.showWaitingDialog(this, "Saving", "Please wait...")

        mPMgr.setUserSettings(mUserSetting)
        DbInteractor.getInstance().updateBannerSetting(mUserSetting)

        // The baseline is rebuilt from the working copy's JSON, so the next back press finds no
        // difference until the user changes something else.
        mOrgUserSetting = JsonUtil.getPack(JsonUtil.toJson(mUserSetting), UserSettingPack::class.java)

        // The toast, and the exit when asked, come after a fixed 1000 ms on the main looper;
        // nothing here waits for the database update to finish.
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()
            Toast.makeText(this@BannerImagesActivity, "Changes saved.", Toast.LENGTH_SHORT).show()

            if (andExit) {
                finish()
            }
        }, 1000)
    }

    /**
     * Request codes 100 and 101 mark which banner a picker result belongs to.
     */
    companion object {
        private const val REQUEST_CHOOSE_TOP_BANNER = 100
        private const val REQUEST_CHOOSE_BOTTOM_BANNER = 101

        /**
         * Opens the screen for a result. The caller gets RESULT_OK once the settings have loaded,
         * otherwise Android's default of RESULT_CANCELED.
         */
        fun start(src: AppCompatActivity, requestCode: Int) {
            val intent = Intent(src, BannerImagesActivity::class.java)
            src.startActivityForResult(intent, requestCode)
        }
    }
}
