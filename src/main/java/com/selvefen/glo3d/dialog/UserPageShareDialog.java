/*
 * Shows a custom share sheet for a profile page, with the page URL and four actions: copy the
 * link, share the link or an embed code as plain text, or preview the page in the app's web view.
 * One click listener serves all four views and branches on view id. Every branch except a refused
 * embed closes the dialog.
 */
package com.selvefen.glo3d.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.LinkHlp;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.datapack.ProfilePack;

public class UserPageShareDialog {

    private final ConnectionActivity mContext;
    private final ProfilePack mUserProfilePack;

    public UserPageShareDialog(ConnectionActivity context, ProfilePack user) {
        mContext = context;
        mUserProfilePack = user;
    }

    public void show() {

        MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .customView(R.layout.dialog_my_page, false)
                .autoDismiss(true)
                .build();

        // Colour 0 is fully transparent, so only the custom layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.tv_my_page_address) {
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("page_url", LinkHlp.getUrl(mUserProfilePack).replace("www.", ""));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, R.string.page_url_copied, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else if (view.getId() == R.id.ll_360_image) {
                    sendIntentData(LinkHlp.getUrl(mUserProfilePack).replace("www.", ""));
                    dialog.dismiss();
                } else if (view.getId() == R.id.ll_i_frame) {
                    // Embed sharing needs the subscription check to pass; when it fails, nothing
                    // is sent and the dialog stays open.
                    if (new SubscriptionWarningHlp(mContext).isValidEmbedShare(true)) {
                        sendIntentData(LinkHlp.getEmbed(mUserProfilePack));
                        dialog.dismiss();
                    }
                } else if (view.getId() == R.id.ll_preview) {
                    dialog.dismiss();
                    mContext.openWebView(LinkHlp.getUrl(mUserProfilePack));
                }
            }
        };
        String pageUrl = "Page URL:";
        // The heading reads My Page URL: only when isMe() is true.
        if (mUserProfilePack.isMe()) {
            pageUrl = "My Page URL:";
        }
        ((TextView) dialog.getCustomView().findViewById(R.id.tv_my_page)).setText(pageUrl);
        TextView pageUrlView = ((TextView) dialog.getCustomView().findViewById(R.id.tv_my_page_address));
        dialog.getCustomView().findViewById(R.id.ll_360_image).setOnClickListener(listener);
        dialog.getCustomView().findViewById(R.id.ll_i_frame).setOnClickListener(listener);
        dialog.getCustomView().findViewById(R.id.ll_preview).setOnClickListener(listener);
        pageUrlView.setOnClickListener(listener);
        pageUrlView.setText(LinkHlp.getUrl(mUserProfilePack));

        dialog.show();
    }

    /**
     * Sends the text as EXTRA_TEXT in an ACTION_SEND intent of type text/plain, leaving the system
     * to resolve which app receives it.
     */
    private void sendIntentData(String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        mContext.startActivity(intent);
    }

}
