// Stand-in for the copied uCrop fork's AspectRatio: a popup entry (and parcel) naming a crop ratio.
package com.yalantis.ucrop.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.yalantis.ucrop.view.popup.PopupItem;

/**
 * Negative sides mean free cropping (ratio -1); a zero side means the image's own ratio (ratio 0).
 */
public class AspectRatio extends PopupItem implements Parcelable {

    private final float mAspectRatioX;
    private final float mAspectRatioY;

    public AspectRatio(int id, String title, float aspectRatioX, float aspectRatioY) {
        // The id and title go to PopupItem as the id and text fields that writeToParcel writes
        // out.
        super(id, -1, title, true);
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
    }

    public float getAspectRatioX() {
        return mAspectRatioX;
    }

    public float getAspectRatioY() {
        return mAspectRatioY;
    }

    public float getAspectRatio() {
        // The negative check runs first, so (-1, 0) gives -1 (free), not 0. For (16, 9) both
        // checks fail and the ratio is about 1.78.
        if (mAspectRatioX < 0 || mAspectRatioY < 0) return -1f;
        if (mAspectRatioX == 0 || mAspectRatioY == 0) return 0f;
        return mAspectRatioX / mAspectRatioY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, title, x, y must match the read order in createFromParcel.
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeFloat(mAspectRatioX);
        dest.writeFloat(mAspectRatioY);
    }

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the same order as the
            // writes.
            return new AspectRatio(in.readInt(), in.readString(), in.readFloat(), in.readFloat());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
