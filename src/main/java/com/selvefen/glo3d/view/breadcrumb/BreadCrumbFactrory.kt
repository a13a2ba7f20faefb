package com.selvefen.glo3d.view.breadcrumb

import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.selvefen.glo3d.utils.extension.ToPx

/**
 * Builds one step of a breadcrumb row: a white label on an arrow-shaped background in the given
 * colour (e.g. "#514faa"). With a negative margin the crumb is pulled 16 dp left, so it tucks
 * under the arrow tip of the crumb before it.
 */
class BreadCrumbFactrory(private val context: Context) {
    private var title: String? = null
    private var color = "#787778"
    private var negativeMargin = false

    fun setTitle(title: String?): BreadCrumbFactrory {
        this.title = title
        return this
    }

    fun setBreadCrumbColor(color: String): BreadCrumbFactrory {
        this.color = color
        return this
    }

    fun setNegativeMargin(negativeMargin: Boolean): BreadCrumbFactrory {
        this.negativeMargin = negativeMargin
        return this
    }

    fun make(): View = make(color, title, null)

    /**
     * The click listener, when given, is set on the crumb.
     */
    fun make(color: String, title: String?, clickListener: View.OnClickListener?): View {
        val crumb = TextView(context)
        crumb.text = title
        crumb.setTextColor(Color.WHITE)
        crumb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        crumb.gravity = Gravity.CENTER
        crumb.setSingleLine()
        val h = ToPx(20f, context).toInt()
        val v = ToPx(6f, context).toInt()
        crumb.setPadding(h, v, h, v)
        crumb.background = arrow(Color.parseColor(color))
        clickListener?.let { crumb.setOnClickListener(it) }

        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (negativeMargin) params.leftMargin = -ToPx(16f, context).toInt()
        crumb.layoutParams = params
        return crumb
    }

    /**
     * A box with a notch on the left and a point on the right, scaled to the crumb's size.
     */
    private fun arrow(color: Int): ShapeDrawable {
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(90f, 0f)
            lineTo(100f, 50f)
            lineTo(90f, 100f)
            lineTo(0f, 100f)
            lineTo(10f, 50f)
            close()
        }
        return ShapeDrawable(PathShape(path, 100f, 100f)).apply { paint.color = color }
    }
}
