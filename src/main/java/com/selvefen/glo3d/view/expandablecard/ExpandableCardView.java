/*
 * Builds a card entirely in code: a vertical column with a header row over a body frame. The
 * constructor reads the styled attributes and then builds the header's four children. After that
 * it inflates the optional inner layout into the body, wires the header click and applies the
 * starting state. setExpanded is the one place that sets the open flag, the body visibility and
 * the arrow rotation together, and the header click toggles through it.
 */
package com.selvefen.glo3d.view.expandablecard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.selvefen.glo3d.R;

/**
 * Card with a header row (icon, title, second title, arrow) over a body inflated from the
 * inner_view layout. The body is inflated when the card is built, so its views can be looked up
 * through the card or the activity straight away. Tapping the header opens and closes the body
 * when expandOnClick is set (the default).
 */
public class ExpandableCardView extends CardView {

    /**
     * Gets the toggle click listener only when expandOnClick is true; otherwise the header cannot
     * be tapped open.
     */
    private final LinearLayout mHeader;
    private final ImageView mIcon;
    private final TextView mTitle;
    private final TextView mTitle2;
    private final ImageView mArrow;
    private final FrameLayout mBody;
    /**
     * Written only by setExpanded, so it always matches whether the body is visible.
     */
    private boolean mExpanded;

    public ExpandableCardView(Context context) {
        this(context, null);
    }

    public ExpandableCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableCardView, defStyleAttr, 0);
        String title = a.getString(R.styleable.ExpandableCardView_title);
        Drawable icon = a.getDrawable(R.styleable.ExpandableCardView_icon);
        int iconColor = a.getColor(R.styleable.ExpandableCardView_iconColor, Color.GRAY);
        int titlesColor = a.getColor(R.styleable.ExpandableCardView_titlesColor, Color.DKGRAY);
        // 0 means no inner_view was given; the body frame then stays empty.
        int innerLayout = a.getResourceId(R.styleable.ExpandableCardView_inner_view, 0);
        boolean expandOnClick = a.getBoolean(R.styleable.ExpandableCardView_expandOnClick, true);
        boolean startExpanded = a.getBoolean(R.styleable.ExpandableCardView_startExpanded, false);
        // The background is set only when bgColor is present, so CardView's own default colour
        // stays otherwise.
        if (a.hasValue(R.styleable.ExpandableCardView_bgColor)) {
            setCardBackgroundColor(a.getColor(R.styleable.ExpandableCardView_bgColor, Color.WHITE));
        }
        // Every attribute is read into a local before this, because the TypedArray must not be
        // used after recycle.
        a.recycle();

        // 12dp in pixels, used for the header padding and the gaps; density 2 gives 24.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        mHeader.setGravity(Gravity.CENTER_VERTICAL);
        mHeader.setPadding(pad, pad, pad, pad);
        column.addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mIcon = new ImageView(context);
        mIcon.setImageDrawable(icon);
        mIcon.setImageTintList(ColorStateList.valueOf(iconColor));
        // With no icon the view is GONE, so it takes no space and the title starts at the padding.
        mIcon.setVisibility(icon != null ? VISIBLE : GONE);
        mIcon.setPadding(0, 0, pad, 0);
        mHeader.addView(mIcon);

        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextColor(titlesColor);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mHeader.addView(mTitle);

        mTitle2 = new TextView(context);
        mTitle2.setTextColor(titlesColor);
        mTitle2.setPadding(pad / 2, 0, 0, 0);
        // Zero width with weight 1 gives the second title all the remaining room, which pushes the
        // arrow to the right end.
        mHeader.addView(mTitle2, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mArrow = new ImageView(context);
        mArrow.setImageResource(R.drawable.ic_arrow_down_gray_24dp);
        mArrow.setImageTintList(ColorStateList.valueOf(titlesColor));
        mHeader.addView(mArrow);

        mBody = new FrameLayout(context);
        column.addView(mBody, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Attaching to mBody makes the inflated views children straight away, so they can be found
        // by id after construction.
        if (innerLayout != 0) LayoutInflater.from(context).inflate(innerLayout, mBody, true);

        if (expandOnClick) mHeader.setOnClickListener(v -> setExpanded(!mExpanded));
        // Runs last, once the body and arrow exist; without startExpanded the card starts closed.
        setExpanded(startExpanded);
    }

    /**
     * Text shown after the title, e.g. a count such as "12 ".
     */
    public void setTitle2(String title2) {
        mTitle2.setText(title2);
    }

    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        // GONE takes the body out of layout, so a closed card shrinks to its header.
        mBody.setVisibility(expanded ? VISIBLE : GONE);
        // The down arrow points up while the body is open.
        mArrow.setRotation(expanded ? 180 : 0);
    }
}
