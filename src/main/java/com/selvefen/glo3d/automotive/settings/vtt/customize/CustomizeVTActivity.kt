/*
 * Lets the user place two logos, a bottom banner and a slogan over a turntable background,
 * previews them in perspective, then draws them into the image and uploads it with a thumbnail.
 * onCreate reads the user settings once; the listener downloads the background and copies it to a
 * local working file, mFilename, and only then does initUI build the screen. Overlay sizing waits
 * for the first pre-draw, because it needs the measured size of ivBackground. The chosen bitmaps
 * stay in mLeftLogo, mRightLogo and mBanner, where null means the placeholder is showing. Saving
 * draws onto a copy, overwrites mFilename, uploads the full image and then the thumbnail, sets the
 * result and finishes.
 */
package com.selvefen.glo3d.automotive.settings.vtt.customize

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout.LayoutParams
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.DownloadBitmapListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.BitmapUtils
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File

/**
 * Registers itself as the EditSloganDialog listener, so slogan edits come back through
 * onSloganPropChanged.
 */
class CustomizeVTActivity : ScreenOnActivity(), EditSloganDialog.IEditSloganListener {
    private lateinit var mPrefMgr: PrefManager
    private lateinit var mSaveMgr: SaveManager
    private var mUserSettingPack: UserSettingPack? = null
    private lateinit var ivBackground: ImageView
    private lateinit var ivLogoLeft: ImageView
    private lateinit var ivLogoRight: ImageView
    private lateinit var ivBanner: ImageView
    private lateinit var tvSlogan: TextView
    /**
     * Path of the local working copy of the background. downloadAndCopy sets it before initUI
     * runs, and choicePhotos, setupSloganTextView and saveCustomImage all read it; saving
     * overwrites this file.
     */
    private lateinit var mFilename: String
    /**
     * A null bitmap in any of these three slots means the placeholder is showing, so
     * saveCustomImage draws nothing for that slot.
     */
    private var mLeftLogo: Bitmap? = null
    private var mRightLogo: Bitmap? = null
    private var mBanner: Bitmap? = null
    /**
     * Shown for the whole save and upload sequence; it is dismissed only in the upload failure
     * branch or when the thumbnail upload completes.
     */
    private var waitingDialog: MaterialDialog? = null
    /**
     * Assigned by setupSloganTextView on the first pre-draw or by onSloganPropChanged; empty
     * content means there is no slogan.
     */
    private lateinit var sloganProp: SloganProp

    /**
     * On data it builds the settings pack and starts the background download; if the read is
     * cancelled the activity simply finishes.
     */
    private val mUserSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mUserSettingPack = UserSettingPack()
            mUserSettingPack?.fillFromDataSnapshot(dataSnapshot)
            downloadAndCopy(mUserSettingPack?.vtBackgroundFullPath!!)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_automotive_customize_virtual_turntable)
        mSaveMgr = SaveManager(this)
        mPrefMgr = PrefManager(this)
        // Starts the load chain; the views get no listeners until the download finishes and initUI
        // runs.
        loadVT()
    }

    private fun loadVT() {
        // A single-value read fetches the settings once, and later changes to them do not restart
        // the download.
        DbRef.getInstance().userSettingRef.addListenerForSingleValueEvent(mUserSettingsListener)
    }

    private fun initUI(filename: String) {
        ivBackground = findViewById<View>(R.id.iv_background) as ImageView
        ivLogoLeft = findViewById<View>(R.id.iv_logo_left) as ImageView
        ivLogoRight = findViewById<View>(R.id.iv_logo_right) as ImageView
        ivBanner = findViewById<View>(R.id.iv_logo_bottom) as ImageView
        tvSlogan = findViewById<View>(R.id.tv_slogan) as TextView

        val bitmap = mSaveMgr.getBitmap(filename)
        ivBackground.setImageBitmap(bitmap)

        // Before layout the background view reports width and height of 0, so sizing is deferred
        // to the first pre-draw. The listener removes itself so it runs only once, and returning
        // true lets that frame draw.
        ivBackground.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                ivBackground.viewTreeObserver.removeOnPreDrawListener(this)

                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.img_tap_insert_logo)
                val bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.img_tap_insert_banner)

                // The same placeholder bitmap serves both logos; the fromRight flag mirrors the
                // anchoring and the perspective.
                setLogo(bitmap, ivLogoLeft, false)
                setLogo(bitmap, ivLogoRight, true)
                setBanner(bitmap2, ivBanner)
                setupSloganTextView()
                return true
            }
        })

        // Each slot passes its request code, which is reused as the picker request code and
        // matched again in onActivityResult.
        ivLogoLeft.setOnClickListener {
            showLogoOptions(REQUEST_CHOOSE_GALLERY_LOGO_LEFT)
        }
        ivLogoRight.setOnClickListener {
            showLogoOptions(REQUEST_CHOOSE_GALLERY_LOGO_RIGHT)
        }
        ivBanner.setOnClickListener {
            showLogoOptions(REQUEST_CHOOSE_GALLERY_BANNER_BOTTOM)
        }

        // The dialog gets the current slogan properties, and its result arrives in
        // onSloganPropChanged.
        tvSlogan.setOnClickListener {
            val editSloganDialog = EditSloganDialog(this, sloganProp)
            editSloganDialog.mListener = this
            editSloganDialog.show()
        }

        findViewById<View>(R.id.btn_cancel)
                .setOnClickListener { finish() }
        findViewById<View>(R.id.btn_save)
                .setOnClickListener { saveCustomImage() }
    }


    /**
     * Sizes and positions the logo from LRLogoProp measured against the preview size. Only one
     * horizontal margin is set, left or right by fromRight, and the other keeps its previous
     * value.
     */
    private fun setLogo(bmp: Bitmap, iv: ImageView, fromRight: Boolean) {
        val logoProp = LRLogoProp(bmp, ivBackground.width.toFloat(), ivBackground.height.toFloat())
        val layoutParams = iv.layoutParams as LayoutParams

        layoutParams.height = logoProp.height
        layoutParams.width = logoProp.width
        layoutParams.topMargin = logoProp.topMargin

        if (!fromRight) {
            layoutParams.leftMargin = logoProp.leftMargin
        } else {
            layoutParams.rightMargin = logoProp.rightMargin
        }

        iv.layoutParams = layoutParams
        iv.setImageBitmap(logoProp.perspectiveTransformation(bmp, fromRight))
    }

    /**
     * Works like setLogo but for the banner, which is always placed by its left margin.
     */
    private fun setBanner(bmp: Bitmap, iv: ImageView) {
        val bannerProp = BannerProp(bmp, ivBackground.width.toFloat(), ivBackground.height.toFloat())
        val layoutParams = iv.layoutParams as LayoutParams

        layoutParams.height = bannerProp.height
        layoutParams.width = bannerProp.width
        layoutParams.topMargin = bannerProp.topMargin
        layoutParams.leftMargin = bannerProp.leftMargin

        iv.layoutParams = layoutParams
        iv.setImageBitmap(bannerProp.perspectiveTransformation(bmp))
    }

    /**
     * Resets the slogan to its placeholder state. SloganProp is built from the preview size and
     * the working bitmap, and its colour is applied to the text.
     */
    private fun setupSloganTextView() {
        val srcBitmap = mSaveMgr.getBitmap(mFilename)
        sloganProp = SloganProp(ivBackground.width.toFloat(), ivBackground.height.toFloat(), srcBitmap!!)

        tvSlogan.setTextColor(sloganProp.color)

        val layoutParams = tvSlogan.layoutParams as LayoutParams
        layoutParams.height = sloganProp.height
        layoutParams.width = sloganProp.width
        layoutParams.topMargin = sloganProp.topMargin
        layoutParams.leftMargin = sloganProp.leftMargin
        tvSlogan.layoutParams = layoutParams

        // The placeholder text is visible, but content is kept empty, so saveCustomImage treats
        // the slogan as absent and never draws this text.
        tvSlogan.text = "Tap to insert slogan"
        sloganProp.content = ""
    }

    /**
     * An empty slot goes straight to the picker. A filled slot first offers a list where index 0
     * removes the image and index 1 changes it.
     */
    private fun showLogoOptions(requestCode: Int) {
        if ((requestCode == REQUEST_CHOOSE_GALLERY_LOGO_RIGHT && mRightLogo == null) ||
                (requestCode == REQUEST_CHOOSE_GALLERY_LOGO_LEFT && mLeftLogo == null) ||
                (requestCode == REQUEST_CHOOSE_GALLERY_BANNER_BOTTOM && mBanner == null)) {

            choicePhotos(requestCode)

        } else {
            val isBanner = (requestCode == REQUEST_CHOOSE_GALLERY_BANNER_BOTTOM)
            val title = if (isBanner) "Banner" else "Logo"
            val dialog = ListDialog(this, "Remove $title", "Change $title")

            dialog.setListener { dialog, pack, which, text ->
                when(which) {
                    // Removing clears the stored bitmap, so the slot is skipped at save, and
                    // restores the matching placeholder.
                    0 -> {
                        if (requestCode == REQUEST_CHOOSE_GALLERY_LOGO_RIGHT) {
                            val bmp = BitmapFactory.decodeResource(resources, R.drawable.img_tap_insert_logo)
                            mRightLogo = null
                            setLogo(bmp, ivLogoRight, true)

                        } else if (requestCode == REQUEST_CHOOSE_GALLERY_LOGO_LEFT) {
                            val bmp = BitmapFactory.decodeResource(resources, R.drawable.img_tap_insert_logo)
                            mLeftLogo = null
                            setLogo(bmp, ivLogoLeft, false)

                        } else {
                            val bmp = BitmapFactory.decodeResource(resources, R.drawable.img_tap_insert_banner)
                            mBanner = null
                            setBanner(bmp, ivBanner)
                        }
                    }
                    1 -> {
                        choicePhotos(requestCode)
                    }
                }
            }

            dialog.show(null)
        }
    }

    /**
     * After the download, the file is copied to a new .jpg named from the current time in
     * milliseconds, so all later edits and saves touch the copy rather than the downloaded file.
     */
    private fun downloadAndCopy(vtBackgroundFullPath: String) {
        StorageRef.getInstance().downloadFileFromPath(this, vtBackgroundFullPath,
            DownloadBitmapListener { filename, bitmap ->
                mFilename = mSaveMgr.getFile(System.currentTimeMillis().toString(), ".jpg")
                val srcFile = mSaveMgr.getFile(filename, "")
                mSaveMgr.copyFile(srcFile, mFilename)

                // initUI runs only after the copy, because everything it sets up reads mFilename.
                initUI(mFilename)
            })
    }

    /**
     * Decodes the working background only to build the recommended-size text for this slot, then
     * recycles it. The picker opens only when the dialog's positive button is pressed.
     */
    private fun choicePhotos(requestCode: Int) {
        val bitmap = mSaveMgr.getBitmap(mFilename)
        val size = if (requestCode == REQUEST_CHOOSE_GALLERY_BANNER_BOTTOM)
                        BannerProp.optimumSize(bitmap.width.toFloat(), bitmap.height.toFloat())
                    else
                        LRLogoProp.optimumSize(bitmap.width.toFloat(), bitmap.height.toFloat())
        bitmap.recycle()

        DialogHelper.showAlertDialog(this, "Optimum size", size, "GOT IT", "Cancel",
                MaterialDialog.SingleButtonCallback { dialog, which ->
                    val openGalleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // On Samsung devices the intent becomes ACTION_GET_CONTENT with type
                    // image/png; other devices use ACTION_PICK on external images.
                    if ("Samsung".equals(Build.MANUFACTURER, ignoreCase = true)) {
                        openGalleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png")
                        openGalleryIntent.action = Intent.ACTION_GET_CONTENT
                    }
                    startActivityForResult(openGalleryIntent, requestCode)
                })
    }

    /**
     * Only RESULT_OK changes a slot; a cancelled pick leaves the slot and its preview as they
     * were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when(requestCode) {
                REQUEST_CHOOSE_GALLERY_LOGO_LEFT -> {
                    mLeftLogo = mSaveMgr.getBitmap(data?.data as Uri)
                    setLogo(mLeftLogo!!, ivLogoLeft, false)
                }
                REQUEST_CHOOSE_GALLERY_LOGO_RIGHT -> {
                    mRightLogo = mSaveMgr.getBitmap(data?.data as Uri)
                    setLogo(mRightLogo!!, ivLogoRight, true)
                }
                REQUEST_CHOOSE_GALLERY_BANNER_BOTTOM -> {
                    mBanner = mSaveMgr.getBitmap(data?.data as Uri)
                    setBanner(mBanner!!, ivBanner)
                }
            }
        }
    }

    /**
     * Empty content resets the slogan to the placeholder. Otherwise the new properties replace the
     * stored ones and the text, colour, font asset and style are applied.
     */
    override fun onSloganPropChanged(sloganProp: SloganProp) {
        if (sloganProp.content.isEmpty()) {
            setupSloganTextView()
            return
        }
        this.sloganProp = sloganProp

        tvSlogan.text = sloganProp.content
        tvSlogan.setTextColor(sloganProp.color)

        // this is for Font Family
        val type = Typeface.createFromAsset(assets, sloganProp.fontName.fontPath)

        // this is for Bold and Italic
        if (sloganProp.isBold && sloganProp.isItalic)
            // The combined case is checked first; otherwise a slogan that is both bold and italic
            // would match the bold-only branch.
            tvSlogan.setTypeface(type, Typeface.BOLD_ITALIC)
        else if (sloganProp.isBold)
            tvSlogan.setTypeface(type, Typeface.BOLD)
        else if (sloganProp.isItalic)
            tvSlogan.setTypeface(type, Typeface.ITALIC)
        else
            tvSlogan.setTypeface(type, Typeface.NORMAL)
    }

    /**
     * When no logo, banner or slogan is set, it finishes without setting a result, so the caller
     * receives RESULT_CANCELED.
     */
    private fun saveCustomImage() {
        // If there is no logo/banner/slogan, then there is no need to generate a new custom turntable
        // In this case, directly finish the activity
        if (mLeftLogo == null && mRightLogo == null && mBanner == null && sloganProp.content.isEmpty()) {
            finish()
            return
        }

        // Show waiting dialog
        waitingDialog = DialogHelper.showWaitingDialog(this, "Please wait...", "Saving image...")

        // Copy the original bitmap, do not modify it directly
        // Do modify the copied one
        val bitmap = mSaveMgr.getBitmap(mFilename)
        // Canvas needs a mutable bitmap, so drawing goes onto this ARGB_8888 copy and the decoded
        // original is recycled.
        val bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        bitmap.recycle()

        val canvas = Canvas(bitmap2)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        // An alpha of 199 out of 255 draws the overlays at about 78 percent opacity.
        paint.alpha = 199

        // If there is a left LOGO, draw it on the bitmap2
        if (mLeftLogo != null) {
            // The properties are recomputed against the full bitmap size rather than the preview,
            // so the overlays land in the same relative place at full resolution.
            val prop = LRLogoProp(mLeftLogo!!, bitmap2.width.toFloat(),
                    bitmap2.height.toFloat())
            val bmpTrans = prop.getScaledPerspective(false)
            canvas.drawBitmap(bmpTrans, prop.leftMargin.toFloat(), prop.topMargin.toFloat(), paint)
        }

        // If there is a right LOGO, draw it on the bitmap2
        if (mRightLogo != null) {
            val prop = LRLogoProp(mRightLogo!!, bitmap2.width.toFloat(),
                    bitmap2.height.toFloat())
            val bmpTrans = prop.getScaledPerspective(true)
            // Canvas positions by left x, so the right logo uses leftMarginToRight instead of the
            // right margin that the preview uses.
            canvas.drawBitmap(bmpTrans, prop.leftMarginToRight.toFloat(), prop.topMargin.toFloat(), paint)
        }

        // If there is a Banner, draw it on the bitmap2
        if (mBanner != null) {
            val prop = BannerProp(mBanner!!, bitmap2.width.toFloat(),
                    bitmap2.height.toFloat())
            val bmpTrans = prop.scaledPerspective
            canvas.drawBitmap(bmpTrans, prop.leftMargin.toFloat(), prop.topMargin.toFloat(), paint)
        }

        // If there is a Slogan, draw it on the bitmap2
        if (sloganProp.content.isNotEmpty()) {
            // The text view is given the geometry for the full-size bitmap and hidden. The delayed
            // block then reads the view's textSize and typeface after it has been laid out with
            // these values.
            val prop = SloganProp(bitmap2.width.toFloat(), bitmap2.height.toFloat(), bitmap2)
            val layoutParams = tvSlogan.layoutParams as LayoutParams
            layoutParams.height = prop.height
            layoutParams.width = prop.width
            layoutParams.topMargin = prop.topMargin
            layoutParams.leftMargin = prop.leftMargin
            tvSlogan.layoutParams = layoutParams

            tvSlogan.text = sloganProp.content
            tvSlogan.visibility = View.INVISIBLE
            tvSlogan.invalidate()

            // This posts to the thread's looper with a delay of 1000 ms. Saving and uploading
            // happen only inside the block, so both branches end with saveBitmap followed by
            // uploadImage.
            Handler().postDelayed({
                val pt = Paint()
                pt.color = sloganProp.color
                pt.textSize = tvSlogan.textSize
                pt.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
                pt.typeface = tvSlogan.typeface
                // Setting alpha after color replaces the colour's own alpha, so the slogan is
                // drawn at 220 out of 255, about 86 percent opacity.
                pt.alpha = 220

                val bounds = Rect()

                pt.getTextBounds(sloganProp.content, 0, sloganProp.content.length, bounds)

                // Centres the text horizontally and puts the top of the glyphs a third of the way
                // into the free height. For example, width 400 and text 200 give left + 100;
                // height 90 and text 30 give top + 20.
                val x = prop.leftMargin + (prop.width - bounds.width()) / 2f
                // bounds.top is negative for glyphs above the baseline, so subtracting it turns
                // the wanted top edge into a baseline; for example, a bounds.top of -25 moves y
                // down by 25.
                val y = prop.topMargin + (prop.height - bounds.height()) / 3f - bounds.top

                canvas.drawText(sloganProp.content, x, y, pt)

                // The composited image overwrites the working copy, and that file is what gets
                // uploaded.
                mSaveMgr.saveBitmap(bitmap2, mFilename)

                uploadImage(mFilename)
            }, 1000)

        } else {
            // With no slogan there is nothing to wait for, so the image is saved and uploaded at
            // once.
            mSaveMgr.saveBitmap(bitmap2, mFilename)
            uploadImage(mFilename)
        }
    }

    /**
     * The full image and the thumbnail share one timestamp, and the thumbnail's name adds the
     * thumb_ prefix. On success the result is set before the thumbnail upload, and the activity
     * finishes from uploadThumb.
     */
    private fun uploadImage(source: String) {
        val time = System.currentTimeMillis().toString()
        val thumbFilename = "thumb_$time.jpg"
        val filename = "$time.jpg"

        val storageRef = StorageRef.getInstance()
                .getUserDbImageRef(AuthRef.getInstance().userId, filename)

        storageRef
                .putFile(Uri.fromFile(File(source)))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Return the full path of the uploaded image
                        val downloadUrl = DbImagePack.getFullPathFromFilename(filename)

                        val i = Intent()
                        // The caller reads the uploaded image's full path and its title from these
                        // extras.
                        i.putExtra("vt_bg_full_path", downloadUrl)
                        i.putExtra("vt_bg_title", "Custom Image")
                        setResult(RESULT_OK, i)

                        // continue to upload thumb
                        uploadThumb(source, thumbFilename, waitingDialog)
                    } else {
                        // On failure the waiting dialog is dismissed and the activity finishes
                        // without a result.
                        Toast.makeText(this, "Failed to save Background Image!", Toast.LENGTH_LONG).show()
                        DialogHelper.dismissDialog(waitingDialog)
                        finish()
                    }
                }
    }

    /**
     * Scales the saved image, writes it to a fixed temporary file and shows it in the background
     * view, then uploads it under thumbFilename.
     */
    private fun uploadThumb(source: String, thumbFilename: String, waitingDialog: MaterialDialog?) {
        val pathToThumb = mSaveMgr.getFileFromInt("tmp_raw_img_bg_thumb.jpg").absolutePath
        val scaledBitmap = BitmapUtils.getScaledBitmap2(mSaveMgr.getBitmap(source), 600, 0, false)

        mSaveMgr.saveBitmap(scaledBitmap, pathToThumb)
        ivBackground.setImageBitmap(scaledBitmap)

        val storageRef = StorageRef.getInstance().getUserDbImageRef(AuthRef.getInstance().userId, thumbFilename)

        storageRef.putFile(Uri.fromFile(File(pathToThumb)))
                .addOnCompleteListener { task ->
                    DialogHelper.dismissDialog(waitingDialog)
                    // It finishes whether or not the thumbnail upload succeeded; the RESULT_OK set
                    // by uploadImage remains the activity's result.
                    finish()
                }
    }

    companion object {
        private const val REQUEST_WRITE_PERMISSION = 100
        /**
         * These three request codes must stay distinct, because showLogoOptions and
         * onActivityResult identify the slot by them.
         */
        private const val REQUEST_CHOOSE_GALLERY_LOGO_LEFT = 101
        private const val REQUEST_CHOOSE_GALLERY_LOGO_RIGHT = 102
        private const val REQUEST_CHOOSE_GALLERY_BANNER_BOTTOM = 103

        /**
         * Opens the editor for a result; on success the caller receives vt_bg_full_path and
         * vt_bg_title.
         */
        fun start(context: AppCompatActivity, requestCode: Int) {
            val intent = Intent(context, CustomizeVTActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }
    }

}
