/*
 * Keeps the caller's text in mFullText and shows only a derived version of it, set through apply.
 * apply raises mApplying so the overridden setText passes that version straight to the superclass
 * instead of storing it as new text. show picks what to render from mExpanded and the trim mode;
 * in line mode it sets the full text and trims it later in a posted cutToLines, once a layout
 * exists. The link span flips mExpanded and calls show again, and every outside setText resets the
 * view to collapsed.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.selvefen.glo3d.R;

/**
 * TextView that shows long text cut short with a "Read more" link; the link expands the text,
 * and (if showTrimExpandedText) a "Read less" link collapses it again. trimMode 0 cuts after
 * trimLines lines, trimMode 1 after trimLength characters.
 */
public class ExpandableTextView extends AppCompatTextView {

    private static final int TRIM_MODE_LINES = 0;
    private static final String ELLIPSIS = "... ";

    private CharSequence mFullText = "";
    private boolean mExpanded = false;
    /**
     * Stays false until the constructor has read its attributes, so earlier setText calls skip
     * trimming.
     */
    private boolean mReady = false;
    /**
     * True only while apply runs, marking setText calls made by this view itself.
     */
    private boolean mApplying = false;

    private int mTrimMode = TRIM_MODE_LINES;
    private int mTrimLines = 2;
    private int mTrimLength = 240;
    private String mCollapsedLabel = "Read more";
    private String mExpandedLabel = "Read less";
    private boolean mShowExpandedLabel = true;
    private int mClickableColor;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The link colour defaults to the text colour; a colorClickableText attribute can replace
        // it below.
        mClickableColor = getCurrentTextColor();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
            mTrimMode = a.getInt(R.styleable.ExpandableTextView_trimMode, mTrimMode);
            // Held at 1 or more so the mTrimLines - 1 index in cutToLines is never negative.
            mTrimLines = Math.max(1, a.getInt(R.styleable.ExpandableTextView_trimLines, mTrimLines));
            mTrimLength = a.getInt(R.styleable.ExpandableTextView_trimLength, mTrimLength);
            String collapsed = a.getString(R.styleable.ExpandableTextView_trimCollapsedText);
            if (collapsed != null) mCollapsedLabel = collapsed;
            String expanded = a.getString(R.styleable.ExpandableTextView_trimExpandedText);
            if (expanded != null) mExpandedLabel = expanded;
            mShowExpandedLabel = a.getBoolean(R.styleable.ExpandableTextView_showTrimExpandedText, mShowExpandedLabel);
            mClickableColor = a.getColor(R.styleable.ExpandableTextView_colorClickableText, mClickableColor);
            a.recycle();
        }
        // Without LinkMovementMethod, taps would not reach the ClickableSpan and the links would
        // do nothing.
        setMovementMethod(LinkMovementMethod.getInstance());
        mReady = true;
        // Sends the XML text back through setText now that mReady is true, so it gets trimmed too.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The super constructor sets the XML text before the fields above exist.
        if (!mReady || mApplying) {
            super.setText(text, type);
            return;
        }
        // Each new text starts collapsed.
        mFullText = text == null ? "" : text;
        mExpanded = false;
        show();
    }

    private void show() {
        if (mExpanded) {
            apply(mShowExpandedLabel ? withLink(mFullText, " ", mExpandedLabel) : mFullText);
        } else if (mTrimMode != TRIM_MODE_LINES) {
            // Character mode: with trimLength 240, a 300-character text shows its first 240
            // characters, then the ellipsis and the collapsed label.
            apply(mFullText.length() > mTrimLength
                    ? withLink(mFullText.subSequence(0, mTrimLength), ELLIPSIS, mCollapsedLabel)
                    : mFullText);
        } else {
            // Lines are known only after layout, so the full text is laid out first and cut
            // after.
            apply(mFullText);
            // Posted so it runs after the layout pass for the full text, when getLayout can report
            // line ends.
            post(this::cutToLines);
        }
    }

    private void cutToLines() {
        Layout layout = getLayout();
        // Stops if the text was expanded before the post ran, if there is no layout yet, or if the
        // text already fits.
        if (mExpanded || layout == null || layout.getLineCount() <= mTrimLines) return;
        int end = layout.getLineEnd(mTrimLines - 1);
        // Room is left on the last line for the ellipsis and the link.
        int cut = Math.max(0, Math.min(mFullText.length(), end) - ELLIPSIS.length() - mCollapsedLabel.length());
        // The cut counts characters, not pixels: a line end of 100 with the 4-character ellipsis
        // and the 9-character "Read more" gives a cut at 87, and 87 + 4 + 9 = 100.
        apply(withLink(mFullText.subSequence(0, cut), ELLIPSIS, mCollapsedLabel));
    }

    private CharSequence withLink(CharSequence text, String separator, String label) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text).append(separator);
        // The span starts after the separator, so only the label is clickable.
        int start = sb.length();
        sb.append(label);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The same span serves both labels: from collapsed it expands, and from expanded
                // it collapses.
                mExpanded = !mExpanded;
                show();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(mClickableColor);
                // The link keeps its colour but loses the default underline.
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    private void apply(CharSequence text) {
        mApplying = true;
        // The SPANNABLE buffer keeps the ClickableSpan attached, so the link can be tapped.
        super.setText(text, BufferType.SPANNABLE);
        mApplying = false;
    }
}
