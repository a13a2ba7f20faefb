/*
 * Builds two MaterialDialog editors that write into a HotspotPack: one takes a YouTube link plus
 * text, the other takes an embed URL that must match a provider list read once from Firebase. Both
 * turn off auto-dismiss, so a failed check leaves the dialog open with an error on the field, and
 * only a passing Save or Cancel closes it. Each dialog hides the keyboard after a delay when
 * dismissed and is returned already shown. In the embed dialog the provider list fills in
 * asynchronously after the dialog appears, so Save checks against whatever has loaded by then.
 */
package com.selvefen.glo3d.activity.attachments.hotspot

import android.text.TextUtils
import android.util.Patterns
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.EmbedProviderPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.VidYoutubePack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.IconEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.regex.Pattern

class LinkDialogHelper(val activity: AppCompatActivity) {
    fun showEditHotspotVideoUrlContentDialog(hotspotPack: HotspotPack?): MaterialDialog {
        val dialog = MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_hotspot_text_url_content, true)
                .positiveText("Save")
                .negativeText("Cancel")
                .autoDismiss(false)
                .onPositive { dialog, _ ->
                    val urlEditText = dialog.customView!!.findViewById<IconEditText>(R.id.et_url)
                    val textEditText = dialog.customView!!.findViewById<IconEditText>(R.id.et_text)

                    val youtubeId = VidYoutubePack.getYouTubeId(urlEditText.editableText.toString())
                    // An empty URL passes and is stored as whatever getYouTubeId returns for it;
                    // only non-empty text with no extractable id is rejected.
                    if (!TextUtils.isEmpty(urlEditText.editableText.toString()) && TextUtils.isEmpty(youtubeId)) {
                        urlEditText.error = "Please enter a valid YouTube URL."
                        urlEditText.requestFocus()
                        return@onPositive
                    }

                    // With a null hotspotPack these writes are skipped and the dialog still
                    // closes, so the edits are dropped.
                    hotspotPack?.contentType = "youtubeVideo"
                    hotspotPack?.youtubeId = youtubeId
                    hotspotPack?.textContent = textEditText.editableText.toString()
                    dialog.dismiss()
                }
                .onNegative { dialog, _ -> dialog.dismiss() }
                .build()

        val urlEditText = dialog.customView!!.findViewById<IconEditText>(R.id.et_url)
        val textEditText = dialog.customView!!.findViewById<IconEditText>(R.id.et_text)

        urlEditText.enableClearTextIcon()
        textEditText.enableClearTextIcon()

        // The field is filled by rebuilding a URL from the stored id, because the pack keeps the
        // id rather than the typed link.
        urlEditText.setText(VidYoutubePack.getYouTubeUrl(hotspotPack?.youtubeId))
        textEditText.setText(hotspotPack?.textContent)

        urlEditText.requestFocus()
        urlEditText.selectAll()

        dialog.show()
        dialog.setOnDismissListener {
            Utility.hideKeyboard(activity, 250)
        }

        return dialog
    }

    fun showEditHotspotEmbedContentDialog(hotspotPack: HotspotPack?): MaterialDialog {
        // The onPositive lambda captures this list and the Firebase listener below fills it, so
        // the two meet only through this shared list.
        val approvedDomains = ArrayList<EmbedProviderPack>()

        val dialog = MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_hotspot_embed_content, true)
                .positiveText("Save")
                .negativeText("Cancel")
                .autoDismiss(false)
                .onPositive { dialog, _ ->
                    val embedUrlEditText = dialog.customView!!.findViewById<IconEditText>(R.id.et_url)

                    if (!TextUtils.isEmpty(embedUrlEditText.editableText.toString())) {
                        if (!Patterns.WEB_URL.matcher(embedUrlEditText.editableText.toString()).matches()) {
                            embedUrlEditText.error = activity.getString(R.string.error_invalid_url)
                            embedUrlEditText.requestFocus()
                            return@onPositive
                        }
                    }

                    val embedContentUrl = "https://" + embedUrlEditText.editableText.toString()
                            .removePrefix("http://")
                            .removePrefix("https://")
                            .removePrefix("www.")

                    var isApprovedProvider = false
                    for (provider in approvedDomains) {
                        // The prefix comparison ignores case, and any one match is enough. With an
                        // empty list every URL is rejected, including every Save tapped before the
                        // providers finish loading.
                        if (embedContentUrl.startsWith(provider.startWith!!, true)) isApprovedProvider = true
                    }

                    if (!isApprovedProvider) {
                        embedUrlEditText.error = "We currently don't support this provider."
                        embedUrlEditText.requestFocus()
                        return@onPositive
                    }

                    hotspotPack?.contentType = "embed"
                    // The URL is stored without its scheme, e.g. "example.com/v", and that is the
                    // form written back into the field when the dialog reopens.
                    hotspotPack?.urlContent = embedContentUrl.removePrefix("https://")

                    dialog.dismiss()
                }
                .onNegative { dialog, _ -> dialog.dismiss() }
                .build()

        val approvedDomainsTextView = dialog.customView!!.findViewById<TextView>(R.id.tv_approved_domain)

        val embedUrlEditText = dialog.customView!!.findViewById<IconEditText>(R.id.et_url)

        embedUrlEditText.enableClearTextIcon()
        embedUrlEditText.setText(hotspotPack?.urlContent)
        embedUrlEditText.setGoListener {
            val embedUrl = embedUrlEditText.editableText.toString()

            if (!TextUtils.isEmpty(embedUrl) && Patterns.WEB_URL.matcher(embedUrl).matches()) {
                val cleanedEmbedUrl = embedUrlEditText.editableText.toString()
                        .removePrefix("https://")
                        .removePrefix("http://")
                        .removePrefix("www.")

                embedUrlEditText.setText(cleanedEmbedUrl)
            } else {
                // Not a plain URL: try to pull the src attribute out of pasted embed code
                try {
                    val pattern = Pattern.compile("src=\"([^\"]+)\"")

                    val matcher = pattern.matcher(embedUrl)
                    matcher.find()

                    val cleanedEmbedUrl: String = matcher.group(1)

                    embedUrlEditText.setText(cleanedEmbedUrl)
                } catch (e: Exception) {
                    embedUrlEditText.setText("")
                }
            }
        }

        embedUrlEditText.requestFocus()
        embedUrlEditText.selectAll()

        dialog.show()
        // A waiting dialog sits over the editor until the provider read succeeds or fails.
        val dialogWaiting = DialogHelper.showWaitingDialog(activity,
                "Loading providers",
                "Please Wait...")

        // This is a single read, not a live listener. Each child is parsed, and only providers
        // that pass isValid are kept, both for the Save check and for the name list.
        DbRef.getInstance().embedProviderRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dialogWaiting.dismiss()

                val providerNames = ArrayList<String>()

                for (item in dataSnapshot.children) {
                    val provider = EmbedProviderPack()
                    provider.fillFromDataSnapshot(item)

                    if (provider.isValid()) {
                        approvedDomains.add(provider)
                        // A provider with no title still appears in the list, shown as "-".
                        providerNames.add(provider.title ?: "-")
                    }
                }

                // The approved-domains link is wired only after loading succeeds, and it shows the
                // names collected here.
                approvedDomainsTextView.setOnClickListener {
                    ListDialog(activity, providerNames).show("Approved Domains")
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // If the read fails, the editor closes as well, so an embed can't be saved without
                // a provider list.
                dialogWaiting.dismiss()
                dialog.dismiss()
            }
        })

        dialog.setOnDismissListener {
            Utility.hideKeyboard(activity, 250)
        }

        return dialog
    }
}
