/*
 * Builds an Android PDF with one page per frame, drawing each frame's edited image centered on a
 * white page. All pages share one size, taken from the largest width and the largest height among
 * the images.
 */
package com.renledor.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument

import com.renledor.data.Frame

class ExportPdf {
    companion object {
        /**
         * Centering halves the integer size difference as a float: a 1000x1400 page with an
         * 800x1200 bitmap gets left 100 and top 100, and smaller images leave a white border.
         */
        private fun createPage(pdf:PdfDocument, bitmap: Bitmap, w: Int, h: Int) {
            val pageInfo = PdfDocument.PageInfo.Builder(w, h, 0).create()
            val page = pdf.startPage(pageInfo)
            val canvas: Canvas = page.canvas
            val paint = Paint()
            paint.color = Color.WHITE
            canvas.drawPaint(paint)
            val left = (w-bitmap.width) /2f
            val top = (h-bitmap.height)/2f
            canvas.drawBitmap(bitmap, left, top, null)
            pdf.finishPage(page)
        }

        fun exportPdf(frames:List<Frame>): PdfDocument {
            var pdf = PdfDocument()
            // Every page gets the size of the largest image
            var mw = 0
            var mh = 0
            // This first pass only measures the images; each image is decoded again when its page
            // is drawn.
            frames.forEach {
                val bitmap = BitmapFactory.decodeFile(it.editedUri)
                if (bitmap.width>mw) mw = bitmap.width
                if (bitmap.height>mh) mh = bitmap.height
            }
            // Pages follow frame index, not list order.
            frames.sortedBy { it.index }.forEach {
                val bitmap = BitmapFactory.decodeFile(it.editedUri)
                createPage(pdf, bitmap, mw, mh)
            }
            // The returned document is still open, so writing and closing it is left to the
            // caller.
            return pdf
        }
    }
}
