package com.selvefen.glo3d.export.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.selvefen.glo3d.export.WatermarkData;
import com.selvefen.glo3d.utils.BitmapUtils;
import com.selvefen.glo3d.utils.SaveManager;

public class CopyRightWatermark {

    private final Paint paintBackground;
    private final Paint paintWatermark;
    private final Rect boundWatermark;
    private final Context mContext;

    private final WatermarkData watermarkContent;
    private Bitmap imageWatermark;
    private int xPos;
    private int yPos;
    private int left;
    private int bottom;
    private int right;
    private int top;
    private int xPosImage;
    private int yPosImage;


    public CopyRightWatermark(Context context, int size, WatermarkData watermarkData, Canvas canvas) {
        mContext = context;
        watermarkContent = watermarkData;
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Bold.ttf");

        paintBackground = new Paint();
        paintBackground.setStyle(Paint.Style.FILL);
        // Semi-transparent black behind the text.
        paintBackground.setColor(0x55000000);
        paintBackground.setAntiAlias(true);

        paintWatermark = new Paint();
        paintWatermark.setStyle(Paint.Style.FILL);
        paintWatermark.setColor(Color.WHITE);
        paintWatermark.setTypeface(typeface);
        paintWatermark.setTextAlign(Paint.Align.LEFT);
        paintWatermark.setAntiAlias(true);

        boundWatermark = new Rect();

        if (watermarkContent.getHasText()) {
            // The cap depends on the export size: 16 for 200 and 480, 18 for 720, 24 for 1080, 38
            // for 2160, and 20 otherwise.
            int maxTextSize = 20;

            if (size == 200 || size == 480) {
                maxTextSize = 16;
            } else if (size == 720) {
                maxTextSize = 18;
            } else if (size == 1080) {
                maxTextSize = 24;
            } else if (size == 2160) {
                maxTextSize = 38;
            }

            // Exports larger than 200 allow text up to half the canvas width, and smaller ones up
            // to four fifths. The height cap is the square root of the canvas area over 25, at
            // least 12; e.g. 1080x1080 gives 540 and 43.
            int widthLimitation = (size > 200 ? canvas.getWidth() / 2 : ((canvas.getWidth() / 5) * 4));
            int heightLimitation = (int) Math.sqrt(canvas.getHeight() * canvas.getWidth()) / 25;
            widthLimitation = Math.max(widthLimitation, 0);
            heightLimitation = Math.max(heightLimitation, 12);

            // grow the text until it reaches a limit or the maximum size
            for (int textSize = 2; textSize <= maxTextSize; textSize++) {
                paintWatermark.setTextSize(textSize);
                paintWatermark.getTextBounds(watermarkContent.getTextContent(), 0, watermarkContent.getTextContent().length(), boundWatermark);
                if (boundWatermark.width() >= widthLimitation || boundWatermark.height() >= heightLimitation) {
                    break;
                }
            }

            // The text starts one text height in from the left, and its baseline sits one text
            // height above the bottom edge.
            xPos = boundWatermark.height();
            yPos = canvas.getHeight() - boundWatermark.height();

            int margin = boundWatermark.height() / 2;
            left = xPos - margin;
            bottom = yPos + margin;
            right = xPos + boundWatermark.width() + margin;
            // The padding works out to about half the margin: a text height of 20 gives margin 10
            // and padding 5, so the box runs from x-10 to x+width+10 and from 25 above the
            // baseline to 10 below it.
            int padding = Math.round((margin / 2f) * 3 - margin);
            top = yPos - boundWatermark.height() - padding;
        }

        if (watermarkContent.getHasImage()) {
            SaveManager saveManager = new SaveManager(mContext);
            Bitmap sourceBitmap = saveManager.getBitmapFromInt(watermarkContent.getImageContent());
            // The image is scaled to one eighth of the shorter canvas side and placed 8 pixels in
            // from the top and right edges.
            int imageSize = Math.min(canvas.getWidth(), canvas.getHeight()) / 8;
            imageWatermark = BitmapUtils.getScaledBitmap2(sourceBitmap, imageSize, 0, false);
            imageWatermark = getCircularBitmap(imageWatermark);
            xPosImage = canvas.getWidth() - imageSize - 8;
            yPosImage = 8;
        }
    }


    private int dpToPx(float dp) {
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }

    public void writeWatermark(Canvas canvas) {
        if (watermarkContent.getHasText()) {

            // The corner radius follows screen density, not the canvas size.
            float cornerRadius = dpToPx(16) / 1f;
            canvas.drawRoundRect(new RectF(left, top, right, bottom), cornerRadius, cornerRadius, paintBackground);
            canvas.drawText(watermarkContent.getTextContent(), xPos, yPos, paintWatermark);
        }

        if (watermarkContent.getHasImage()) {
            Paint paintImage = new Paint();
            paintImage.setAntiAlias(true);
            paintImage.setFilterBitmap(true);
            paintImage.setDither(true);
            // An alpha of 204 out of 255 draws the image at 80% opacity.
            paintImage.setAlpha(204);
            canvas.drawBitmap(imageWatermark, xPosImage, yPosImage, paintImage);
        }
    }

    /**
     * The shader paints the source only inside a circle centred on the bitmap, with a radius of
     * half its width.
     */
    private Bitmap getCircularBitmap(Bitmap src) {
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        final BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(output);
        canvas.drawCircle(src.getWidth() / 2, src.getHeight() / 2, src.getWidth() / 2, paint);
        return output;
    }
}
