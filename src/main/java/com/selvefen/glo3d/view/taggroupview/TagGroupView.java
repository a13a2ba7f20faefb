/*
 * Keeps a list of tags and one child view per tag at the same index. addTag, remove and removeAll
 * change both together, and filtering and tap positions rely on that. Each child is a horizontal
 * LinearLayout that newTagView builds from the tag's fields and the padding read from XML.
 * onMeasure and onLayout apply the same wrapping rule: a tag starts a new row only when its row
 * already holds a tag and the margin plus the tag's width would pass the content width.
 */
package com.selvefen.glo3d.view.taggroupview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvefen.glo3d.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lays tags out in rows, left to right, starting a new row when the next tag does not fit. A
 * deletable tag shows its delete icon after the text; tapping the icon reports a delete, tapping
 * the rest of the tag a click. Filtering hides tags without removing them.
 */
public class TagGroupView extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    /**
     * Called when a delete icon is tapped; the tag is not removed, so the listener calls remove if
     * it should go.
     */
    public interface OnTagDeleteListener {
        void onTagDeleted(TagGroupView view, Tag tag, int position);
    }

    private final List<Tag> mTags = new ArrayList<>();
    private OnTagClickListener mClickListener;
    private OnTagDeleteListener mDeleteListener;

    private int mLineMargin;
    private int mTagMargin;
    /**
     * Padding inside each tag view, in pixels; half the left padding also spaces the delete icon
     * from the text.
     */
    private int mTextPaddingLeft;
    private int mTextPaddingRight;
    private int mTextPaddingTop;
    private int mTextPaddingBottom;

    public TagGroupView(Context context) {
        this(context, null);
    }

    public TagGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each value falls back to a dp default converted to pixels for this screen, e.g. 8dp at
        // density 2 gives 16px.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagGroupView, defStyleAttr, 0);
        mLineMargin = a.getDimensionPixelSize(R.styleable.TagGroupView_lineMargin, dp(5));
        mTagMargin = a.getDimensionPixelSize(R.styleable.TagGroupView_tagMargin, dp(5));
        mTextPaddingLeft = a.getDimensionPixelSize(R.styleable.TagGroupView_textPaddingLeft, dp(8));
        mTextPaddingRight = a.getDimensionPixelSize(R.styleable.TagGroupView_textPaddingRight, dp(8));
        mTextPaddingTop = a.getDimensionPixelSize(R.styleable.TagGroupView_textPaddingTop, dp(5));
        mTextPaddingBottom = a.getDimensionPixelSize(R.styleable.TagGroupView_textPaddingBottom, dp(5));
        a.recycle();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mClickListener = listener;
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        mDeleteListener = listener;
    }

    public void addTag(Tag tag) {
        addTag(mTags.size(), tag);
    }

    /**
     * The list and the children are inserted at the same index to keep them aligned; a position
     * outside 0..size throws from the list before any view is added.
     */
    public void addTag(int position, Tag tag) {
        mTags.add(position, tag);
        addView(newTagView(tag), position);
    }

    public void addTags(List<Tag> tags) {
        for (Tag tag : tags) addTag(tag);
    }

    public void remove(int position) {
        mTags.remove(position);
        removeViewAt(position);
    }

    public void removeAll() {
        mTags.clear();
        removeAllViews();
    }

    /**
     * Shows only the tags whose text contains the given text, ignoring case.
     */
    public void filterTags(String text) {
        // Both sides are lowered with the default locale, so an empty text shows every tag.
        String needle = text.toLowerCase(Locale.getDefault());
        // Child i is the view of tag i, so only visibility changes and indexes stay valid.
        for (int i = 0; i < mTags.size(); i++) {
            boolean match = mTags.get(i).text.toLowerCase(Locale.getDefault()).contains(needle);
            getChildAt(i).setVisibility(match ? VISIBLE : GONE);
        }
    }

    public void clearFilter() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(VISIBLE);
    }

    /**
     * true when a tag has exactly this text, ignoring case.
     */
    public boolean find(String text) {
        for (Tag tag : mTags) {
            if (tag.text.equalsIgnoreCase(text)) return true;
        }
        return false;
    }

    /**
     * The tag texts joined with commas, in the order shown, e.g. "car,red".
     */
    public String getStringTags() {
        List<String> texts = new ArrayList<>();
        for (Tag tag : mTags) texts.add(tag.text);
        return TextUtils.join(",", texts);
    }

    private View newTagView(final Tag tag) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(mTextPaddingLeft, mTextPaddingTop, mTextPaddingRight, mTextPaddingBottom);
        // A tag's own background wins; otherwise a pressed/normal drawable is built from its
        // colours.
        layout.setBackground(tag.background != null ? tag.background : background(tag));
        // The position is looked up at tap time, so it follows later inserts and removals; indexOf
        // gives the first entry equal to the tag.
        layout.setOnClickListener(v -> {
            if (mClickListener != null) mClickListener.onTagClick(tag, mTags.indexOf(tag));
        });

        TextView tvText = new TextView(getContext());
        tvText.setText(tag.text);
        tvText.setTextColor(tag.tagTextColor);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        tvText.setSingleLine();
        layout.addView(tvText);

        // The icon is shown only for a deletable tag with a positive icon size and a non-empty
        // icon text.
        if (tag.isDeletable && tag.deleteIndicatorSize > 0 && !TextUtils.isEmpty(tag.deleteIcon)) {
            TextView tvDelete = new TextView(getContext());
            tvDelete.setText(tag.deleteIcon);
            tvDelete.setTextColor(tag.deleteIndicatorColor);
            tvDelete.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.deleteIndicatorSize);
            tvDelete.setPadding(mTextPaddingLeft / 2, 0, 0, 0);
            // The icon handles its own taps, so a tap on it reaches the delete listener and not
            // the tag's click listener.
            tvDelete.setOnClickListener(v -> {
                if (mDeleteListener != null) mDeleteListener.onTagDeleted(this, tag, mTags.indexOf(tag));
            });
            layout.addView(tvDelete);
        }
        return layout;
    }

    /**
     * StateListDrawable picks the first matching state set, so the pressed shape must come before
     * the empty set, which matches every state.
     */
    private Drawable background(Tag tag) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(tag, tag.layoutColorPress));
        states.addState(new int[]{}, shape(tag, tag.layoutColor));
        return states;
    }

    private GradientDrawable shape(Tag tag, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(tag.radius);
        // The corner radius is used as pixels, but the border size is in dp and converted; a size
        // of zero or less draws no border.
        if (tag.layoutBorderSize > 0) shape.setStroke(dp(tag.layoutBorderSize), tag.layoutBorderColor);
        return shape;
    }

    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width the rows may use; an UNSPECIFIED width means no limit, so all tags fit in one row.
        int maxRow = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int widest = 0;
        int height = 0;
        boolean firstRow = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each tag may be at most as wide as a row (0 when the padding exceeds the width) and
            // as tall as it likes.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxRow), maxRow == Integer.MAX_VALUE
                    ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // A non-empty row is required, so a tag as wide as the row still gets a row of its
            // own. E.g. with maxRow 200, margin 10 and widths 90, 90, 50, the rows are 190 and 50,
            // since 190 + 10 + 50 > 200.
            if (rowWidth > 0 && rowWidth + mTagMargin + w > maxRow) {
                // Closing a row adds its height, plus the line margin for every row but the first.
                height += rowHeight + (firstRow ? 0 : mLineMargin);
                firstRow = false;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? mTagMargin : 0) + w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            widest = Math.max(widest, rowWidth);
        }
        // The last row is closed here; with no visible tag the height stays 0.
        if (rowWidth > 0) height += rowHeight + (firstRow ? 0 : mLineMargin);

        // EXACTLY takes the given width; otherwise the width is the widest row plus padding,
        // capped by an AT_MOST limit.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : widest + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) width = Math.min(width, widthSize);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Here x is one tag margin past the previous tag, so this test equals onMeasure's
            // rowWidth + margin + w > maxRow, and rows break at the same tags.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mLineMargin;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mTagMargin;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
