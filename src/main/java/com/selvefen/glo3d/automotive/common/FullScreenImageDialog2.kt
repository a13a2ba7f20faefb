/*
 * Shows an image full screen in a dialog with an optional caption and a close button, taking the
 * picture either from a locally saved file or from a URL. The constructor derives the file name
 * and binds the views. show() loads the saved bitmap through SaveManager, while showFromUrl()
 * loads remotely with Glide and shows a loading view until the request ends. Both paths open the
 * dialog first and then fill the caption from the title and subtitle.
 */
package com.selvefen.glo3d.automotive.common

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.SaveManager

class FullScreenImageDialog2(
    val filename: String?,
    val title: String?,
    val subTitle: String?,
    context: Context,
    val ext: String = ".jpg"
) :
    Dialog(context, R.style.InOutAnimationTheme) {

    private val finalFilename: String
    private val img: ImageView
    private val tvTitle: TextView
    private val loading: View
    private val btnClose: ImageButton

    init {
        // Strip any known image extension before appending the requested one
        var tempFilename = filename?.replace(".png", "")
        tempFilename = tempFilename?.replace(".jpg", "")
        // Every ".png" and ".jpg" is removed, not just a trailing one, and then ext is appended:
        // "car.png" with the default ext gives "car.jpg".
        this.finalFilename = tempFilename + ext
        // The layout must be set before the findViewById calls below, which would otherwise find
        // none of these views.
        setContentView(R.layout.dialog_full_screem_image)
        window?.setBackgroundDrawableResource(R.color.black_transF)

        img = findViewById(R.id.iv)
        tvTitle = findViewById(R.id.tv_title)
        loading = findViewById(R.id.loading_view)
        btnClose = findViewById(R.id.ib_close)

        btnClose.setOnClickListener {
            dismiss()
        }

        // Starts hidden, so the local-file path of show() never displays it; only showFromUrl()
        // turns it on.
        loading.visibility = View.GONE

    }

    override fun show() {
        super.show()
        setupTextContent()
        // The saved image is read under finalFilename, so the extension passed as ext decides
        // which file is loaded.
        var bm = SaveManager(context).getBitmapFromInt(this.finalFilename)
        img.setImageBitmap(bm)
    }

    fun showFromUrl(url: String) {
        // Calls the base show() directly, so the overridden show() does not also try to load a
        // saved file.
        super.show()
        setupTextContent()
        loading.visibility = View.VISIBLE

        val requestOptions = RequestOptions()
        // The grayscale logo serves both while loading and after a failure.
        requestOptions.placeholder(R.drawable.logo_grayscale)
            .error(R.drawable.logo_grayscale)
            .dontAnimate()

        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)

        Glide.with(context)
            .load(url)
            .apply(requestOptions)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false in both callbacks leaves Glide to put the error drawable or
                    // the loaded image into img; the listener only hides the loading view.
                    loading.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    loading.visibility = View.GONE
                    return false
                }

            })
            .into(img)
    }

    /**
     * Example: title "Front" and subTitle null give "Front"; with both set, "Front" and "Rear"
     * appear on two lines; with both null or empty, the view is hidden.
     */
    private fun setupTextContent() {
        tvTitle.visibility =
            if (TextUtils.isEmpty(this.title) && TextUtils.isEmpty(this.subTitle)) {
                View.GONE
            } else {
                View.VISIBLE
            }

        if (this.title.isNullOrBlank() || this.subTitle.isNullOrBlank())
            tvTitle.text = "${this.title.orEmpty()}${this.subTitle.orEmpty()}"
        else
            tvTitle.text = "${this.title}\n${this.subTitle}"
    }

}
