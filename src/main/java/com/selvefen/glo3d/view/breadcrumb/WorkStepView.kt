/*
 * Builds a vertical strip with a centered horizontal row for caller-supplied step TextViews and a
 * credit TextView beneath it, shown on the default background color. Construction only sets
 * wrap-content size and vertical orientation. initViews must run before setCredit or addWorkStep,
 * because both lateinit views are created there and reading them earlier throws.
 */
package com.selvefen.glo3d.view.breadcrumb

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.selvefen.glo3d.utils.extension.ToPx

class WorkStepView : LinearLayout {
    private val colorsDefault = "#787778"
    private val colorsPassed = "#b09dff"
    private val colorsSelected = "#514faa"
    lateinit var childContainer: LinearLayout
    lateinit var creditView: TextView

    init {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        orientation = VERTICAL
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    fun initViews(hasNegativeMargin: Boolean) {
        if (hasNegativeMargin) {
            // The cast holds while layoutParams is still the LinearLayout.LayoutParams set in
            // init, which extends MarginLayoutParams.
            val params = this.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = -ToPx(16f, this.context).toInt()
        }

        // Each further call builds and adds another row and credit view, and the fields then point
        // only to the newest pair.
        childContainer = LinearLayout(context)
        childContainer?.run {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            orientation = HORIZONTAL
        }
        addView(childContainer, childContainer.layoutParams)


        creditView = TextView(context)

        val params =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        // The credit view's margins are ToPx(12f) pixels on the right and ToPx(1f) on top, rounded
        // down by toInt.
        params.rightMargin = ToPx(12f, creditView.context).toInt()
        params.topMargin = ToPx(1f, creditView.context).toInt()

        creditView.apply {
            layoutParams = params
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor(colorsDefault))
            setTextColor(Color.parseColor("#ffffff"))
        }
        // Added after the row, so in this vertical layout the credit appears below the steps.
        addView(creditView, params)
    }

    fun setCredit(credit: String) {
        this.creditView.text = credit
    }

    fun addWorkStep(textView: TextView) {
        // Steps line up left to right in the order this is called.
        this.childContainer.addView(textView)
    }
}
