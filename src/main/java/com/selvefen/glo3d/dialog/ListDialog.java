/*
 * Builds a MaterialDialog list from plain or styled strings and reports the chosen row to one
 * listener, together with an optional DataPack. Every constructor normalises its input into one
 * SpannableString array. setListener and setDataPack work before or after show, because both
 * values are read only when a row is tapped. getItem builds styled rows that carry an icon, a
 * label and a smaller second line.
 */
package com.selvefen.glo3d.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.datapack.DataPack;

import java.util.ArrayList;
import java.util.List;

public class ListDialog {
    private final Context mContext;
    /**
     * Rows in the order given; the position handed to the listener is an index into this array.
     */
    private final SpannableString[] items;
    private OnListDialogItemListener mListener;
    private DataPack mPack = null;

    public ListDialog(Context context, String... items) {
        mContext = context;
        this.items = new SpannableString[items.length];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = new SpannableString(items[i]);
        }
    }

    public ListDialog(Context context, SpannableString... items) {
        mContext = context;
        // The varargs array is stored without copying, so later writes to it by the caller change
        // the rows shown.
        this.items = items;
    }

    public ListDialog(Context context, List<String> items) {
        mContext = context;
        this.items = new SpannableString[items.size()];
        for (int i = 0; i < items.size(); i++) {
            this.items[i] = new SpannableString(items.get(i));
        }
    }

    public ListDialog(Context context, ArrayList<String> items) {
        mContext = context;
        this.items = new SpannableString[items.size()];
        for (int i = 0; i < items.size(); i++) {
            this.items[i] = new SpannableString(items.get(i));
        }
    }

    public ListDialog(AppCompatActivity context, ArrayList<SpannableString> items) {
        mContext = context;
        this.items = items.toArray(new SpannableString[items.size()]);
    }

    public void setListener(OnListDialogItemListener listener) {
        mListener = listener;
    }

    public void setDataPack(DataPack pack) {
        mPack = pack;
    }

    public MaterialDialog show(String title) {

        MaterialDialog.ListCallback listCallback = (dialog, view, which, text) -> {
            // The listener is read at tap time, so one set after show still receives the
            // selection; with none set, the tap is ignored.
            OnListDialogItemListener listener = mListener;
            if (listener != null) {
                listener.onListDialogItemSelected(dialog, mPack, which, text.toString());
            }
        };

        MaterialDialog dialog = new MaterialDialog.Builder(mContext)

                .title(title)
                .items(items)
                .itemsCallback(listCallback)
                .build();
        dialog.show();
        return dialog;
    }

    public static SpannableString getItem(Context context, String label, String name, int idDrawable) {
        // The leading icn is a three-character placeholder that the image span covers. For label
        // Save and name Local, the text is icn Save, a newline, four spaces and Local, 18
        // characters in all. The label colour spans 4 to 8, and the second colour plus 0.8 size
        // run from 8 to 18.
        SpannableString spanString = new SpannableString("icn " + label + "\n    " + name);
        Drawable d = ContextCompat.getDrawable(context, idDrawable);
        // Drawables start with empty bounds, so without this the image span would draw nothing.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        spanString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(0xff434345), 4, label.length() + 4, 0);
        spanString.setSpan(new ForegroundColorSpan(0xff787778), label.length() + 4, spanString.length(), 0);
        spanString.setSpan(new RelativeSizeSpan(0.8f), label.length() + 4, spanString.length(), 0);
        return spanString;
    }

    public interface OnListDialogItemListener {
        /**
         * pack is whatever setDataPack last stored, possibly null, and item is the tapped row's
         * text without its spans.
         */
        void onListDialogItemSelected(MaterialDialog dialog, DataPack pack, int position, String item);
    }
}
