// Stand-in for the app's copied popup-menu library: builds a ListPopupWindow of PopupItems at an anchor.
package com.selvefen.glo3d.view.popup;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters chain and return the builder. build() makes a modal ListPopupWindow whose adapter and
 * click handler read the builder's own item list when they run, not a copy taken at build time.
 */
public class PopupBuilder {

    public interface PopupItemListener {
        void onPopupItemClick(ListPopupWindow popup, PopupItem item);
    }

    private final Context mContext;
    /**
     * Screen density, used by dp() to turn every dp setting into pixels.
     */
    private final float mDensity;
    private final List<PopupItem> mItems = new ArrayList<>();
    /**
     * Width defaults to 160 dp; both offsets default to 0.
     */
    private int mWidthDp = 160;
    private int mOffsetXDp;
    private int mOffsetYDp;
    private View mAnchor;
    private PopupItemListener mListener;

    /**
     * Protected, so instances come from withContext or a subclass.
     */
    protected PopupBuilder(Context context) {
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public static PopupBuilder withContext(Context context) {
        return new PopupBuilder(context);
    }

    /**
     * Popup width and its horizontal and vertical offsets from the anchor, all in dp.
     */
    public PopupBuilder withLayout(int widthDp, int offsetXDp, int offsetYDp) {
        mWidthDp = widthDp;
        mOffsetXDp = offsetXDp;
        mOffsetYDp = offsetYDp;
        return this;
    }

    public PopupBuilder withAnchor(View anchor) {
        mAnchor = anchor;
        return this;
    }

    public PopupBuilder withItems(List<? extends PopupItem> items) {
        // The old items are replaced, and the new ones go into the builder's own list, so later
        // adds or removals on the caller's list are not seen.
        mItems.clear();
        mItems.addAll(items);
        return this;
    }

    /**
     * Without a listener a click only closes the popup; with one, closing is up to the listener.
     */
    public PopupBuilder withListener(PopupItemListener listener) {
        mListener = listener;
        return this;
    }

    public ListPopupWindow build() {
        final ListPopupWindow popup = new ListPopupWindow(mContext);
        popup.setAnchorView(mAnchor);
        // Width and offsets are converted only here: 160 dp at density 2.75 gives 440 px.
        popup.setContentWidth(dp(mWidthDp));
        popup.setHorizontalOffset(dp(mOffsetXDp));
        popup.setVerticalOffset(dp(mOffsetYDp));
        // Modal, so the popup takes input focus while it is shown.
        popup.setModal(true);
        popup.setAdapter(new ItemAdapter());
        popup.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes mItems directly, so faded disabled items are reported too.
            if (mListener != null) mListener.onPopupItemClick(popup, mItems.get(position));
            else popup.dismiss();
        });
        return popup;
    }

    private int dp(int value) {
        // Rounded to the nearest pixel: 15 dp at density 1.5 gives 23 px.
        return Math.round(value * mDensity);
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public PopupItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopupItem item = getItem(position);
            // Each call builds a fresh row of an optional icon plus text.
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            // Both −1 and 0 mean no icon, so the text starts at the padding.
            if (item.iconRes != -1 && item.iconRes != 0) {
                ImageView icon = new ImageView(mContext);
                icon.setImageResource(item.iconRes);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(24), dp(24));
                lp.rightMargin = dp(16);
                row.addView(icon, lp);
            }
            TextView text = new TextView(mContext);
            text.setText(item.text);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // 0 keeps the TextView's default colour.
            if (item.textColor != 0) text.setTextColor(item.textColor);
            row.addView(text);
            // Disabled rows are drawn at 40% opacity but still take clicks.
            row.setAlpha(item.isEnable ? 1f : 0.4f);
            return row;
        }
    }
}
