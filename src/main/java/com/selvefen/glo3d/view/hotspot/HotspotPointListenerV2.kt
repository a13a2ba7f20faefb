/*
 * Routes taps on a hotspot point and builds its "more" popup menu. A plain tap either hands the
 * point to the content listener (edit mode) or shows the hotspot's text view. The popup items are
 * numbered 0 to 5, and the `when` dispatches on those ids to a colour picker, an icon dialog,
 * content editing, hotspot editing, removal from the current frame, or deletion after a
 * confirmation. The colour and icon choices are written straight into the passed `HotspotPack`,
 * and then the point is told to redraw for `frameNo`.
 */
package com.selvefen.glo3d.view.hotspot

import android.content.res.Configuration

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.view.imageview.ImageView360
import com.selvefen.glo3d.view.popup.PopupBuilder
import com.selvefen.glo3d.view.popup.PopupItem

import java.util.ArrayList

open class HotspotPointListenerV2(
    val activity: AppCompatActivity,
    private val hotspotTextView: HotspotTextView,
    val modelPack: ModelPack,
    val imageView360: ImageView360,
    val contentListener: IHotspotContentListener?
) :IHotspotPointListener {
    /**
     * `frameNo` is not used here. In edit mode with a null `contentListener` the tap does nothing.
     */
    override fun onPointClick(isInEditMode: Boolean, hotspotPack: HotspotPack, frameNo: Int, previousOrientation: Float, hotspotPoint2: HotspotPoint2) {
        if (isInEditMode)
            contentListener?.onEditContent(modelPack, hotspotPack, hotspotPoint2)
        else {
            hotspotTextView.show(modelPack, hotspotPack, previousOrientation, hotspotPoint2)
        }
    }

    override fun onMoreClick(hotspotPoint2: HotspotPoint2, hotspotPack: HotspotPack, hotspotPosPack: HotspotPosPack, frameNo: Int) {
        // The third menu label depends on whether the pack reports missing data, so one menu slot
        // serves both adding and editing.
        val addOrEditContent =
            if (hotspotPack.isMissingData())
                "Add Content"
            else
                "Edit Content"

        // Each `PopupItem` id must match a branch of the `when` below. Changing an id without
        // changing its branch would send the tap to the wrong action or to the empty `else`.
        val items = ArrayList<PopupItem>()
        items.add(PopupItem(0, R.drawable.ic_ic_palette_gray_24dp, "Change Color", true))
        items.add(PopupItem(1, R.drawable.ic_help_outline_gray_24dp, "Change Icon", true))
        items.add(PopupItem(2, R.drawable.ic_edit_gray_24dp, addOrEditContent, true))
        items.add(PopupItem(3, R.drawable.ic_album_plus_gray_24dp, "Edit Hotspot", true))
        items.add(PopupItem(4, R.drawable.ic_clear_gray_24dp, "Remove from this frame", true))
        val deleteStringPopupItem = PopupItem(5, R.drawable.ic_trash_gray_24dp, "Delete string", true)
        // Only item 5 gets its own text colour; the other items keep the default.
        deleteStringPopupItem.textColor = -638932
        items.add(deleteStringPopupItem)

        PopupBuilder.withContext(activity)
                .withLayout(240, 2, 0)
                .withAnchor(hotspotPoint2)
                .withItems(items)
                .withListener { popupWindow, item ->
                    popupWindow.dismiss()
                    // The popup is dismissed before this check, so tapping a disabled item still
                    // closes the menu but triggers nothing.
                    if (!item.isEnable) return@withListener

                    when (item.id) {
                        0 -> {
                            // The picker gets a fresh pack holding only the current colour. The
                            // real `hotspotPack` is changed only when a colour is actually
                            // selected.
                            val hsPack = HotspotPack()
                            hsPack.color = hotspotPack.color
                            val dialog = ColorPickerDialog(activity, hsPack)
                            dialog.setListener(object : ColorPickerDialog.IColorPickerListener {
                                override fun onColorSelected(hotspotColor: HotspotPack, color: Int, argb: IntArray) {
                                    // The colour is stored as an "r,g,b" string from indices 1 to
                                    // 3, leaving index 0 out. For example, [255, 10, 20, 30]
                                    // becomes "10,20,30".
                                    hotspotPack.color = "${argb[1]},${argb[2]},${argb[3]}"
                                    hotspotPoint2.update(frameNo)
                                }
                            })
                            dialog.show()
                        }

                        1 -> {
                            // The last argument tells the dialog whether the activity is currently
                            // in landscape orientation.
                            HotspotCustomIconDialog(
                                activity,
                                hotspotPack.icon,
                                object : IHotspotCustomIconListener {
                                    override fun onCustomIconSelected(icon: HSIcon?) {
                                        // A null icon clears the field to an empty string.
                                        // `setupContentType` runs before `update` so the redraw
                                        // uses the content type derived from the new icon.
                                        hotspotPack.icon = icon?.iconText ?: ""
                                        hotspotPoint2.setupContentType()
                                        hotspotPoint2.update(frameNo)
                                    }
                                },
                                activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                            ).show()
                        }

                        2 -> {
                            // This reuses the tap handler with edit mode forced on, so it always
                            // reaches `onEditContent`. The zero frame and orientation only matter
                            // on the non-edit path.
                            onPointClick(true, hotspotPack, 0, 0f, hotspotPoint2)
                        }

                        3 -> {
                            // Nothing happens when there is no content listener.
                            contentListener?.onEditHotspot(modelPack, hotspotPack, hotspotPoint2)
                        }

                        4 -> {
                            // This runs at once, with no confirmation, unlike item 5.
                            imageView360.deleteFromThisFrame(hotspotPack)
                        }
                        
                        5 -> {
                            // `deleteHotspot` runs only from the positive-button callback, after
                            // the dialog has been dismissed.
                            DialogHelper.showAlertDialog(activity, "Delete string", "Are you sure you want to delete all points in this string?", "yes", "no") { dialog, _ ->
                                DialogHelper.dismissDialog(dialog)
                                imageView360.deleteHotspot(hotspotPack)
                            }
                        }

                        else -> {}
                    }
                }
                .build()
            .show()
    }

    /**
     * Finishing a drag causes no action in this listener.
     */
    override fun onPointMoveFinished(hotspotPack: HotspotPack, hotspotPosPack: HotspotPosPack, frameNo: Int) {
    }
}
