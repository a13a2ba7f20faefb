/*
 * Shows a hotspot's attached image full-screen over a translucent background, with a spinner until
 * it loads and a caption built from the hotspot's text and link. Views are bound once in init.
 * show() opens the dialog, fills the caption and then starts the Glide load, whose listener either
 * hides the spinner or closes the dialog when loading fails.
 */
package com.selvefen.glo3d.view.hotspot

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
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
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.Utility

class FullScreenImageDialog(
    val modelPack: ModelPack,
    val hotspotPack: HotspotPack,
    context: Context
) : Dialog(context, R.style.InOutAnimationTheme) {
    private val img: ImageView
    private val tvTitle: TextView
    private val loading: View
    private val btnClose: ImageButton

    init {
        setContentView(R.layout.dialog_full_screem_image)

        window?.setBackgroundDrawableResource(R.color.black_transF)

        img = findViewById(R.id.iv)
        tvTitle = findViewById(R.id.tv_title)
        loading = findViewById(R.id.loading_view)
        btnClose = findViewById(R.id.ib_close)
        btnClose.setOnClickListener { dismiss() }

        // Stays visible until Glide reports that the image is ready.
        loading.visibility = View.VISIBLE
    }

    override fun show() {
        super.show()
        setupTextContent()
        // The attachment URL is built from the model owner, the model id and the hotspot's file
        // name.
        val url = StorageRef.getInstance().getModelAttachmentUrl(modelPack.ownerId, modelPack.id, hotspotPack.filename)

        val requestOptions = RequestOptions().apply {
            placeholder(R.drawable.logo_grayscale)
            dontAnimate()
            error(R.drawable.logo_grayscale)
        }
        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)

        Glide.with(context)
            .load(url)
            .apply(requestOptions)
            .listener(object : RequestListener<Drawable> {
                // A failed load closes the dialog; returning false still lets Glide apply the
                // error drawable to the target.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    dismiss()
                    return false
                }

                // Returning false leaves Glide to put the drawable into img itself.
                override fun onResourceReady(
                    resource: Drawable,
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

    private fun setupTextContent() {
        // The caption is hidden only when both the text and the link are empty.
        tvTitle.visibility = if (TextUtils.isEmpty(hotspotPack.textContent) && TextUtils.isEmpty(hotspotPack.urlContent)) View.GONE else View.VISIBLE
        val text = hotspotPack.textContent ?: ""

        var spannableString: SpannableString = SpannableString(text)
        if (!TextUtils.isEmpty(hotspotPack.urlContent)) {
            // With a link, " More..." is appended and styled grey and 15% larger from the end of
            // the text: for "Lobby" the spans cover indices 5 to 13. Null text becomes empty, so
            // the spans then start at 0.
            spannableString = SpannableString("$text More...")
            spannableString.setSpan(
                ForegroundColorSpan(android.graphics.Color.parseColor("#a9a9a9")),
                text.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                RelativeSizeSpan(1.15f),
                text.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Only a caption with a link gets a click handler, which opens that link.
            tvTitle.setOnClickListener { Utility.openUrl(context, hotspotPack.urlContent!!) }
        }
        tvTitle.text = spannableString
    }
}
