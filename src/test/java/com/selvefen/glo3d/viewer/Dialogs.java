/*
 * Test helpers that act on the latest material dialog the way a user would. Each one idles the
 * main looper before reading ShadowDialog.getLatestDialog, so that a dialog whose show is still
 * queued counts as the latest. After a click it idles again, so the click's effects run before the
 * test checks them. choose lays out the dialog's list by hand and matches each row by the first
 * text text() finds in it.
 */
package com.selvefen.glo3d.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

/** Test fixture: presses what the user presses in the app's material dialogs. */
public final class Dialogs {

    public static MaterialDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the list row labelled {@code label} in the latest list dialog. */
    public static void choose(String label) {
        RecyclerView list = latest().getRecyclerView();
        // A RecyclerView creates its child rows only during layout, so without this measure (800
        // px wide, at most 2000 high) and layout, getChildCount would be 0. Only rows that fit in
        // that height can be chosen.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(text(list.getChildAt(i)))) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No visible row matched, so the test fails and names the missing label.
        throw new AssertionError("no row " + label);
    }

    /** The message of the latest dialog: its content, or the plan warning's text. */
    public static String message() {
        MaterialDialog dialog = latest();
        // Uses the content text only when it is non-empty; otherwise it reads tv_warning_content
        // from the custom view, and a dialog with neither fails with an exception.
        if (dialog.getContentView() != null && dialog.getContentView().getText().length() > 0) return dialog.getContentView().getText().toString();
        return ((TextView) dialog.getCustomView().findViewById(com.selvefen.glo3d.R.id.tv_warning_content)).getText().toString();
    }

    public static void press(DialogAction action) {
        latest().getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        // Depth-first, the first TextView found wins, so a row is matched only by its first text,
        // even if a later text equals the label.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
