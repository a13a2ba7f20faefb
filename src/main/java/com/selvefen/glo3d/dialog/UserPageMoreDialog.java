/*
 * Shows a menu for a profile page. It offers sharing the page and copying its link, plus an Edit
 * entry added only when the profile's isMe() is true. Selections are told apart by position, so
 * the item order built in show must match the switch cases.
 */
package com.selvefen.glo3d.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.LinkHlp;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.ProfilePack;

public class UserPageMoreDialog {

    private final ConnectionActivity mContext;
    private final ProfilePack mUserProfilePack;

    public UserPageMoreDialog(ConnectionActivity context, ProfilePack user) {
        mContext = context;
        mUserProfilePack = user;
    }

    public void show() {

        MaterialDialog.ListCallback listCallback = new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                switch (which) {
                    case 0: {
                        // Hands over to the share dialog for the same profile.
                        new UserPageShareDialog(mContext, mUserProfilePack).show();
                        break;
                    }
                    case 1: {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("page_url", LinkHlp.getUrl(mUserProfilePack).replace("www.", ""));
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, R.string.page_url_copied, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        break;
                    }
                    case 2: {
                        // Reached only from the third row, which exists only when isMe() is true.
                        mContext.openProfile();
                        break;
                    }
                }
            }
        };

        SpannableString editItem = new SpannableString("Edit");
        // The Edit row gets its own foreground colour across its whole text.
        editItem.setSpan(new ForegroundColorSpan(0xfff6402c), 0, editItem.length(), 0);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                .title(mUserProfilePack.displayName);
        MaterialDialog dialog;
        SpannableString sharePageItem = new SpannableString("Share page");
        SpannableString copyPageLink = new SpannableString("Copy page link");
        // Edit is added last, so its position 2 matches case 2; other profiles get only positions
        // 0 and 1.
        if (mUserProfilePack.isMe()) {
            dialog = builder.items(sharePageItem, copyPageLink, editItem)
                    .itemsCallback(listCallback).build();
        } else {
            dialog = builder.items(sharePageItem, copyPageLink)
                    .itemsCallback(listCallback).build();
        }

        dialog.show();
    }

}
