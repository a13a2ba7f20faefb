/*
 * A search view that sets the keyboard's search action and white query text, and calls optional
 * listeners when its action view collapses or expands. Every constructor runs init after the
 * superclass has built the child views it looks up.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.selvefen.glo3d.R;

import java.lang.reflect.Field;

public class GloSearchView extends SearchView {
    OnSearchViewCollapsedEventListener mSearchViewCollapsedEventListener;
    OnSearchViewExpandedEventListener mOnSearchViewExpandedEventListener;

    public GloSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GloSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GloSearchView(Context context) {
        super(context);
        init();
    }

    /**
     * Finds the query field; the reflective write to mCursorDrawableRes only works where TextView
     * declares that field, and any failure is printed and skipped so the white text color is still
     * applied.
     */
    private void init() {
        EditText searchText = this.findViewById(R.id.search_src_text);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        try {
            // Clear the cursor drawable so the default cursor color is used
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchText, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchText.setTextColor(Color.WHITE);
    }

    @Override
    public void onActionViewCollapsed() {
        // The listener runs before SearchView's own collapse handling, and onActionViewExpanded
        // keeps the same order.
        if (mSearchViewCollapsedEventListener != null) {
            mSearchViewCollapsedEventListener.onSearchViewCollapsed();
        }
        super.onActionViewCollapsed();
    }

    @Override
    public void onActionViewExpanded() {
        if (mOnSearchViewExpandedEventListener != null) {
            mOnSearchViewExpandedEventListener.onSearchViewExpanded();
        }
        super.onActionViewExpanded();
    }

    /**
     * Passing null removes the listener, since both callbacks check for null before calling.
     */
    public void setOnSearchViewCollapsedEventListener(OnSearchViewCollapsedEventListener listener) {
        this.mSearchViewCollapsedEventListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(OnSearchViewExpandedEventListener listener) {
        this.mOnSearchViewExpandedEventListener = listener;
    }

    public interface OnSearchViewCollapsedEventListener {
        void onSearchViewCollapsed();
    }

    public interface OnSearchViewExpandedEventListener {
        void onSearchViewExpanded();
    }
}
