/*
 * Makes the compound drawables of an EditText tappable and adds an optional clear icon.
 * onTouchEvent sends each ACTION_UP to findDrawable. A hit on the right side empties the field
 * while the clear icon is shown; any other hit goes to the DrawableClickListener. updateClearIcon
 * shows or hides the clear icon and is called on text changes, on focus changes and by
 * enableClearTextIcon. While the icon is shown, the layout's right drawable is kept in
 * mOwnRightDrawable so it can be put back. IconTextView also uses findDrawable.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.selvefen.glo3d.R;

import java.util.Arrays;

/**
 * EditText whose compound drawables can be tapped. With the clear icon enabled, a clear icon
 * stands on the right while the field has focus and text, and tapping it empties the field; the
 * layout's own right drawable returns when the icon is hidden.
 */
public class IconEditText extends AppCompatEditText {

    public enum DrawablePosition {
        TOP, BOTTOM, LEFT, RIGHT
    }

    public interface DrawableClickListener {
        void onClick(DrawablePosition target);
    }

    /**
     * Called when the keyboard's action key (Go, Done, Enter) is pressed.
     */
    public interface GoListener {
        void onGo();
    }

    private DrawableClickListener mDrawableClickListener;
    /**
     * Null until enableClearTextIcon loads it; updateClearIcon does nothing while it is null.
     */
    private Drawable mClearIcon;
    /**
     * The right drawable from the layout, saved when the clear icon is enabled and put back
     * whenever the icon is hidden.
     */
    private Drawable mOwnRightDrawable;
    /**
     * Tracks whether the clear icon is set, so drawables are swapped only on a change and a
     * right-side tap can be told apart from a tap on the layout's own drawable.
     */
    private boolean mClearShown = false;

    public IconEditText(Context context) {
        super(context);
    }

    public IconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void enableClearTextIcon() {
        // Once the icon has been loaded, later calls stop here, so the text watcher is not added
        // again.
        if (mClearIcon != null) return;
        // Index 2 of getCompoundDrawables is the right drawable, in the order left, top, right,
        // bottom.
        mOwnRightDrawable = getCompoundDrawables()[2];
        mClearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_gray_24dp);
        if (mClearIcon != null) {
            // setCompoundDrawables uses the bounds as they are, so they are set to the icon's own
            // size first.
            mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Sets the icon to match the current focus and text straight away, without waiting for the
        // first edit.
        updateClearIcon();
    }

    /**
     * Adds a length limit to the filters already set.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] filters = getFilters();
        // Keeps the current filters and appends the limit; calling this twice adds two length
        // filters, and the smaller limit wins.
        InputFilter[] withLimit = Arrays.copyOf(filters, filters.length + 1);
        withLimit[filters.length] = new InputFilter.LengthFilter(maxLength);
        setFilters(withLimit);
    }

    public void setGoListener(final GoListener listener) {
        setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter counts only on key down, so the key-up event does not call onGo a
            // second time.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                listener.onGo();
                // Returning true consumes the action; other action IDs fall through with false.
                return true;
            }
            return false;
        });
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        mDrawableClickListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining or losing focus shows or hides the clear icon.
        updateClearIcon();
    }

    private void updateClearIcon() {
        if (mClearIcon == null) return;
        Editable text = getText();
        // The icon appears only when the field has focus, holds text and is enabled.
        boolean show = hasFocus() && text != null && text.length() > 0 && isEnabled();
        if (show == mClearShown) return;
        mClearShown = show;
        Drawable[] d = getCompoundDrawables();
        // Only the right slot changes; the other three sides keep the drawables currently set.
        setCompoundDrawables(d[0], d[1], show ? mClearIcon : mOwnRightDrawable, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            DrawablePosition hit = findDrawable(this, event.getX(), event.getY());
            // When the clear icon is shown, a right-side hit is a tap on it, so it clears the text
            // rather than reaching the listener.
            if (hit == DrawablePosition.RIGHT && mClearShown) {
                // Emptying the text fires afterTextChanged, which hides the icon and restores the
                // layout's right drawable.
                setText("");
                return true;
            }
            if (hit != null && mDrawableClickListener != null) {
                mDrawableClickListener.onClick(hit);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Which compound drawable, if any, lies under the point. Each drawable is taken to fill its
     * side between the padding and the edge of the text area.
     */
    static DrawablePosition findDrawable(TextView v, float x, float y) {
        Drawable[] d = v.getCompoundDrawables();
        // With width 400, right padding 16 and a 48 px icon, any x of 336 or more counts as RIGHT.
        // Right is checked first, then left, top and bottom, so a tap in a corner goes to a side
        // before the top or bottom.
        if (d[2] != null && x >= v.getWidth() - v.getPaddingRight() - d[2].getBounds().width()) {
            return DrawablePosition.RIGHT;
        }
        if (d[0] != null && x <= v.getPaddingLeft() + d[0].getBounds().width()) {
            return DrawablePosition.LEFT;
        }
        // Top and bottom compare only y, so their areas span the full width.
        if (d[1] != null && y <= v.getPaddingTop() + d[1].getBounds().height()) {
            return DrawablePosition.TOP;
        }
        if (d[3] != null && y >= v.getHeight() - v.getPaddingBottom() - d[3].getBounds().height()) {
            return DrawablePosition.BOTTOM;
        }
        return null;
    }
}
