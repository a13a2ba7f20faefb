// Stand-in for the copied image-cropper library's CropImageView: shows a bitmap with a movable crop window.
package com.selvefen.glo3d.cropper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.selvefen.glo3d.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image is fitted into the view, turned upright by its EXIF data and by rotateImage/flip
 * calls. The crop window is dragged by its corners or edges, or moved by dragging inside it; with
 * a fixed aspect ratio only corners (keeping the ratio) and moving are possible. Crop points are
 * reported in pixels of the original, unturned image.
 */
public class CropImageView extends View {

    /**
     * Carried in CropImageOptions.outputRequestSizeOptions; the code of this view reads neither
     * value.
     */
    public enum RequestSizeOptions {
        NONE,
        RESIZE_INSIDE
    }

    /**
     * Touch targets numbered above the corner indices 0..3, which touchTarget returns and drag
     * switches on.
     */
    private static final int MOVE = 4;
    private static final int EDGE_LEFT = 5;
    private static final int EDGE_TOP = 6;
    private static final int EDGE_RIGHT = 7;
    private static final int EDGE_BOTTOM = 8;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint();
    private final float mDensity;
    // Shown (sampled) bitmap pixels -> view pixels.
    private final Matrix mImageMatrix = new Matrix();
    /**
     * The oriented, fitted image in view pixels; drag keeps the crop window inside it and
     * resetCropWindow starts from it.
     */
    private final RectF mImageBounds = new RectF();
    /**
     * In view pixels, so getCropPoints maps it back through the inverse of mImageMatrix; each
     * matrix change in layoutImage is followed by a reset of this window so the two stay
     * consistent.
     */
    private final RectF mCropWindow = new RectF();
    private Bitmap mBitmap;
    /**
     * Power of two chosen in setImageUri; multiplying sampled-bitmap coordinates by it gives
     * original-image pixels.
     */
    private int mSampleSize = 1;
    private int mOriginalWidth;
    private int mOriginalHeight;
    /**
     * Added to mRotation to get the total clockwise turn; mRotation alone is what
     * getRotatedDegrees reports.
     */
    private int mExifDegrees;
    private int mRotation;
    private boolean mFlipHorizontally;
    private boolean mFlipVertically;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private boolean mFixAspectRatio;
    /**
     * -1 while no drag is under way; otherwise the target picked on ACTION_DOWN.
     */
    private int mTouchTarget = -1;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density turns the dp-based defaults and sizes below into pixels; XML attributes override
        // the defaults, and the TypedArray is recycled in finally even if reading fails.
        mDensity = getResources().getDisplayMetrics().density;
        int borderColor = 0xAAFFFFFF;
        int guidelineColor = 0xAAFFFFFF;
        int cornerColor = Color.WHITE;
        int backgroundColor = 0x77000000;
        float borderThickness = 3 * mDensity;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
            try {
                mAspectRatioX = a.getInteger(R.styleable.CropImageView_cropAspectRatioX, 1);
                mAspectRatioY = a.getInteger(R.styleable.CropImageView_cropAspectRatioY, 1);
                mFixAspectRatio = a.getBoolean(R.styleable.CropImageView_cropFixAspectRatio, false);
                borderColor = a.getColor(R.styleable.CropImageView_cropBorderLineColor, borderColor);
                borderThickness = a.getDimension(R.styleable.CropImageView_cropBorderLineThickness, borderThickness);
                guidelineColor = a.getColor(R.styleable.CropImageView_cropGuidelinesColor, guidelineColor);
                cornerColor = a.getColor(R.styleable.CropImageView_cropBorderCornerColor, cornerColor);
                backgroundColor = a.getColor(R.styleable.CropImageView_cropBackgroundColor, backgroundColor);
            } finally {
                a.recycle();
            }
        }
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(borderColor);
        mBorderPaint.setStrokeWidth(borderThickness);
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setColor(guidelineColor);
        // Guidelines are 1 dp wide, and corner marks (below) are twice the border thickness.
        mGuidelinePaint.setStrokeWidth(mDensity);
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(cornerColor);
        mCornerPaint.setStrokeWidth(2 * borderThickness);
        mBackgroundPaint.setColor(backgroundColor);
    }

    /**
     * Loads the image sampled down so its larger side is at most 2048 pixels.
     */
    public void setImageUri(Uri uri) throws IOException {
        // The bounds pass reads only the size; each decode consumes its stream, so the URI is
        // opened again for the pixels and again for EXIF.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // A failed bounds decode leaves a non-positive size, rejected here before the sample-size
        // loop.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Cannot decode " + uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Doubles the sample size until the larger side fits: a 5000x3000 image gives 5000/2 =
        // 2500, still above 2048, then 5000/4 = 1250, so inSampleSize ends at 4.
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Cannot decode " + uri);
        int exifDegrees = 0;
        // EXIF is read from a third, fresh stream; a null stream or unreadable data leaves 0
        // degrees.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in != null) exifDegrees = new ExifInterface(in).getRotationDegrees();
        } catch (IOException ignored) {
            // No readable EXIF: the image is shown as stored.
        }
        // Fields are replaced only after both decodes succeeded, so a thrown IOException keeps the
        // previous image; user rotation and flips restart for the new image.
        mBitmap = bitmap;
        mSampleSize = options.inSampleSize;
        mOriginalWidth = bounds.outWidth;
        mOriginalHeight = bounds.outHeight;
        mExifDegrees = exifDegrees;
        mRotation = 0;
        mFlipHorizontally = false;
        mFlipVertically = false;
        // Needs the view's size; before the first layout it only invalidates, and onSizeChanged
        // does the fitting later.
        layoutImage();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        // A zero or negative value on either side turns the fixed ratio off.
        mFixAspectRatio = aspectRatioX > 0 && aspectRatioY > 0;
        resetCropWindow();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mFixAspectRatio = fixAspectRatio;
        // Keeps the current ratio values; resetCropWindow still yields the whole image if either
        // value is not positive.
        resetCropWindow();
    }

    /**
     * Turns the image clockwise by degrees (a multiple of 90) and resets the crop window.
     */
    public void rotateImage(int degrees) {
        // Keeps mRotation in 0..359 for negative turns too: 0 and -90 give (-90 % 360 + 360) % 360
        // = 270.
        mRotation = ((mRotation + degrees) % 360 + 360) % 360;
        layoutImage();
    }

    /**
     * Mirrors the image left to right as shown. The flips act on the bitmap before it is turned,
     * so an image shown sideways flips on the bitmap's other axis.
     */
    public void flipImageHorizontally() {
        // With a total turn of 90 or 270 degrees the bitmap's vertical axis is shown horizontally,
        // so an on-screen left-right mirror toggles mFlipVertically.
        if ((mExifDegrees + mRotation) % 180 != 0) mFlipVertically = !mFlipVertically;
        else mFlipHorizontally = !mFlipHorizontally;
        layoutImage();
    }

    public void flipImageVertically() {
        if ((mExifDegrees + mRotation) % 180 != 0) mFlipHorizontally = !mFlipHorizontally;
        else mFlipVertically = !mFlipVertically;
        layoutImage();
    }

    public int getRotatedDegrees() {
        return mRotation;
    }

    public int getSampleSize() {
        return mSampleSize;
    }

    /**
     * Uses the size before sampling, matching the units of getCropPoints.
     */
    public Rect getWholeImageRect() {
        return new Rect(0, 0, mOriginalWidth, mOriginalHeight);
    }

    /**
     * Corners of the crop window (top-left, top-right, bottom-right, bottom-left as shown) in
     * pixels of the original image.
     */
    public float[] getCropPoints() {
        // Corners in view coordinates, in the order top-left, top-right, bottom-right, bottom-left
        // as shown.
        float[] points = {mCropWindow.left, mCropWindow.top, mCropWindow.right, mCropWindow.top,
                mCropWindow.right, mCropWindow.bottom, mCropWindow.left, mCropWindow.bottom};
        Matrix inverse = new Matrix();
        // The inverse undoes the fit, rotation and flips, giving sampled-bitmap coordinates;
        // before any layout the matrix is the identity.
        mImageMatrix.invert(inverse);
        inverse.mapPoints(points);
        for (int i = 0; i < 8; i += 2) {
            // Scales back to original pixels and clamps: with sample size 4, x = 300 becomes 1200,
            // limited to 0..mOriginalWidth.
            points[i] = Math.max(0, Math.min(mOriginalWidth, points[i] * mSampleSize));
            points[i + 1] = Math.max(0, Math.min(mOriginalHeight, points[i + 1] * mSampleSize));
        }
        return points;
    }

    /**
     * Bounding rect of the crop points, in pixels of the original image.
     */
    public Rect getCropRect() {
        float[] p = getCropPoints();
        // After rotation or flips the points can come in any order, so the box starts at the first
        // point and takes the union with the other three.
        RectF r = new RectF(p[0], p[1], p[0], p[1]);
        for (int i = 2; i < 8; i += 2) r.union(p[i], p[i + 1]);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * The window's content cut from the loaded (possibly sampled) bitmap; null before a load.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) return null;
        float[] points = getCropPoints();
        // mBitmap holds the sampled pixels, so the points are divided back and the result has the
        // sampled resolution.
        for (int i = 0; i < 8; i++) points[i] /= mSampleSize;
        // With a free ratio, 0 is passed for both ratio values.
        return BitmapUtils.cropBitmap(mBitmap, points,
                mFixAspectRatio ? mAspectRatioX : 0, mFixAspectRatio ? mAspectRatioY : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size refits the image, which also resets the crop window.
        layoutImage();
    }

    /**
     * Orients the bitmap (EXIF, rotation, flips), fits it into the view with a margin and resets
     * the crop window.
     */
    private void layoutImage() {
        // Without a bitmap or a size there is nothing to map; only a redraw is requested.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        mImageMatrix.reset();
        // Flips about the bitmap's centre come first, so they act on the unturned bitmap; the turn
        // is applied after them about the origin.
        mImageMatrix.postScale(mFlipHorizontally ? -1 : 1, mFlipVertically ? -1 : 1,
                mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
        mImageMatrix.postRotate(mExifDegrees + mRotation);
        RectF bounds = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // After rotation the bounds may start at negative coordinates; the first translate below
        // moves them to 0,0 before scaling.
        mImageMatrix.mapRect(bounds);
        float margin = 16 * mDensity;
        // Example: a 1080x1920 view at density 3 has a 48 px margin; a 2048x1536 bitmap turned 90
        // degrees has 1536x2048 bounds, so scale = min(984/1536, 1824/2048) = min(0.640625,
        // 0.890625) = 0.640625.
        float scale = Math.min((getWidth() - 2 * margin) / bounds.width(), (getHeight() - 2 * margin) / bounds.height());
        mImageMatrix.postTranslate(-bounds.left, -bounds.top);
        mImageMatrix.postScale(scale, scale);
        // Centres the scaled image, spreading the leftover space evenly on both sides.
        mImageMatrix.postTranslate((getWidth() - bounds.width() * scale) / 2f, (getHeight() - bounds.height() * scale) / 2f);
        mImageBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mImageMatrix.mapRect(mImageBounds);
        resetCropWindow();
    }

    /**
     * The whole image, or with a fixed ratio the largest centred window of that ratio.
     */
    private void resetCropWindow() {
        mCropWindow.set(mImageBounds);
        // An empty image rect (no layout yet) skips the ratio fitting.
        if (mFixAspectRatio && mAspectRatioX > 0 && mAspectRatioY > 0 && !mImageBounds.isEmpty()) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            float w = mImageBounds.width();
            // Tries full width first: in 984x1312 bounds, 16:9 gives height 553.5, which fits; 1:2
            // would need 1968, so height becomes 1312 and width 656.
            float h = w / ratio;
            if (h > mImageBounds.height()) {
                h = mImageBounds.height();
                w = h * ratio;
            }
            mCropWindow.set(mImageBounds.centerX() - w / 2f, mImageBounds.centerY() - h / 2f,
                    mImageBounds.centerX() + w / 2f, mImageBounds.centerY() + h / 2f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) return;
        canvas.drawBitmap(mBitmap, mImageMatrix, mBitmapPaint);
        RectF w = mCropWindow;
        RectF b = mImageBounds;
        // Dims four bands around the window, limited to the image rect, so the dimming never
        // covers the margins.
        canvas.drawRect(b.left, b.top, b.right, w.top, mBackgroundPaint);
        canvas.drawRect(b.left, w.bottom, b.right, b.bottom, mBackgroundPaint);
        canvas.drawRect(b.left, w.top, w.left, w.bottom, mBackgroundPaint);
        canvas.drawRect(w.right, w.top, b.right, w.bottom, mBackgroundPaint);
        // Draws lines at one and two thirds of the window's width and height.
        for (int i = 1; i < 3; i++) {
            float x = w.left + w.width() * i / 3f;
            float y = w.top + w.height() * i / 3f;
            canvas.drawLine(x, w.top, x, w.bottom, mGuidelinePaint);
            canvas.drawLine(w.left, y, w.right, y, mGuidelinePaint);
        }
        canvas.drawRect(w, mBorderPaint);
        float len = 16 * mDensity;
        float[] xs = {w.left, w.right, w.right, w.left};
        float[] ys = {w.top, w.top, w.bottom, w.bottom};
        for (int i = 0; i < 4; i++) {
            // Signs point each corner mark's strokes along the window's edges, toward its inside.
            float sx = i == 0 || i == 3 ? 1 : -1;
            float sy = i < 2 ? 1 : -1;
            canvas.drawLine(xs[i], ys[i], xs[i] + sx * len, ys[i], mCornerPaint);
            canvas.drawLine(xs[i], ys[i], xs[i], ys[i] + sy * len, mCornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image no gesture is taken.
        if (mBitmap == null) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchTarget = touchTarget(x, y);
                mLastX = x;
                mLastY = y;
                // Stops a parent such as a scrolling container from taking over the gesture once a
                // target is hit.
                if (mTouchTarget >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false on a miss means the rest of this gesture is not delivered here.
                return mTouchTarget >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mTouchTarget < 0) return false;
                drag(x, y);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both end the drag, so a cancelled gesture leaves the window where
                // it was last moved.
                mTouchTarget = -1;
                return true;
        }
        return false;
    }

    /**
     * 0..3 corners (top-left, clockwise), edges, MOVE inside, or -1.
     */
    private int touchTarget(float x, float y) {
        RectF w = mCropWindow;
        // A 24 dp hit radius around corners and edges.
        float r = 24 * mDensity;
        float[] xs = {w.left, w.right, w.right, w.left};
        float[] ys = {w.top, w.top, w.bottom, w.bottom};
        // Corners are tested first, so near a corner they win over the two edges that meet there.
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - xs[i], y - ys[i]) <= r) return i;
        }
        // Edge hits need a free ratio and a finger between the other two edges' ends.
        if (!mFixAspectRatio && y > w.top && y < w.bottom) {
            if (Math.abs(x - w.left) <= r) return EDGE_LEFT;
            if (Math.abs(x - w.right) <= r) return EDGE_RIGHT;
        }
        if (!mFixAspectRatio && x > w.left && x < w.right) {
            if (Math.abs(y - w.top) <= r) return EDGE_TOP;
            if (Math.abs(y - w.bottom) <= r) return EDGE_BOTTOM;
        }
        return w.contains(x, y) ? MOVE : -1;
    }

    private void drag(float x, float y) {
        RectF w = mCropWindow;
        RectF b = mImageBounds;
        // A window side shrinks by edge or corner drags no lower than 40 dp.
        float min = 40 * mDensity;
        if (mTouchTarget == MOVE) {
            // Clamps the move so the window stays inside the image: with window left 100 and image
            // left 60, a drag of -70 becomes max(-40, -70) = -40.
            float dx = Math.max(b.left - w.left, Math.min(b.right - w.right, x - mLastX));
            float dy = Math.max(b.top - w.top, Math.min(b.bottom - w.bottom, y - mLastY));
            w.offset(dx, dy);
            return;
        }
        // For resizing, the finger position is clamped into the image first.
        x = Math.max(b.left, Math.min(b.right, x));
        y = Math.max(b.top, Math.min(b.bottom, y));
        switch (mTouchTarget) {
            case EDGE_LEFT:
                // An edge stops at min short of the opposite edge, so it cannot cross it.
                w.left = Math.min(x, w.right - min);
                return;
            case EDGE_RIGHT:
                w.right = Math.max(x, w.left + min);
                return;
            case EDGE_TOP:
                w.top = Math.min(y, w.bottom - min);
                return;
            case EDGE_BOTTOM:
                w.bottom = Math.max(y, w.top + min);
                return;
        }
        // Corners 0..3 run top-left, top-right, bottom-right, bottom-left; the opposite corner
        // stays fixed.
        boolean left = mTouchTarget == 0 || mTouchTarget == 3;
        boolean top = mTouchTarget < 2;
        float fixedX = left ? w.right : w.left;
        float fixedY = top ? w.bottom : w.top;
        // The size is measured from the fixed corner; abs keeps the window on its original side
        // even when the finger crosses that corner.
        float width = Math.max(min, Math.abs(x - fixedX));
        float height = Math.max(min, Math.abs(y - fixedY));
        if (mFixAspectRatio && mAspectRatioX > 0 && mAspectRatioY > 0) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            // Grows the shorter side to match the ratio: with ratio 1, width 200 and height 150
            // give 200/150 > 1, so height becomes 200.
            if (width / height > ratio) height = width / ratio;
            else width = height * ratio;
            float maxW = left ? fixedX - b.left : b.right - fixedX;
            float maxH = top ? fixedY - b.top : b.bottom - fixedY;
            // Scaling both sides by one factor keeps the ratio: if 300 px of room is left for a
            // width of 400, fit is 0.75.
            float fit = Math.min(1f, Math.min(maxW / width, maxH / height));
            width *= fit;
            height *= fit;
        } else {
            // With a free ratio, width and height are clamped to the room left in the image, each
            // on its own.
            width = Math.min(width, left ? fixedX - b.left : b.right - fixedX);
            height = Math.min(height, top ? fixedY - b.top : b.bottom - fixedY);
        }
        // Rebuilds the window from the fixed corner out toward the dragged side.
        w.set(left ? fixedX - width : fixedX, top ? fixedY - height : fixedY,
                left ? fixedX : fixedX + width, top ? fixedY : fixedY + height);
    }
}
