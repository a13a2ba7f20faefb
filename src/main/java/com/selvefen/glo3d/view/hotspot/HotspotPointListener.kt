/*
 * Handles taps on hotspot points in a 360-degree image view. A plain tap either opens content
 * editing or shows the hotspot text, and the "more" action opens a popup menu that sets start or
 * end frames, changes the color, deletes the string, or manages attached content. Setting an end
 * or finishing a drag runs validateString, which stores the point in the hotspot's localFrames
 * map. Once both ends are known, it trims the map to the string's frame range, fills missing
 * frames with placeholder points, and linearly interpolates their positions between real points.
 * Changes are made in place on the shared HotspotPack and HotspotPosPack objects, followed by a
 * redraw request to imageView360.
 */
package com.selvefen.glo3d.view.hotspot

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.view.imageview.ImageView360
import com.selvefen.glo3d.view.popup.PopupBuilder
import com.selvefen.glo3d.view.popup.PopupItem
import java.util.SortedMap
import java.util.regex.Pattern

class HotspotPointListener(
  val activity: AppCompatActivity,
  private val hotspotTextView: HotspotTextView,
  val modelPack: ModelPack,
  val imageView360: ImageView360,
  val contentListener: IHotspotContentListener?
) : IHotspotPointListener {

  override fun onPointClick(
    isInEditMode: Boolean,
    hotspotPack: HotspotPack,
    frameNo: Int,
    previousOrientation: Float,
    hotspotPoint2: HotspotPoint2
  ) {
    // In edit mode the tap goes only to contentListener, so nothing happens when that listener is
    // null.
    if (isInEditMode) {
      contentListener?.onEditContent(modelPack, hotspotPack, hotspotPoint2)
    } else {
      hotspotTextView.show(modelPack, hotspotPack, previousOrientation, hotspotPoint2)
    }
  }

  override fun onMoreClick(
    hotspotPoint2: HotspotPoint2,
    hotspotPack: HotspotPack,
    hotspotPosPack: HotspotPosPack,
    frameNo: Int
  ) {
    val list = mutableListOf<PopupItem>()
    // Start is offered when this frame isn't already the start and either no start exists yet,
    // this frame is earlier, or both ends are already set. With start 5, no end and frame 8, it is
    // disabled, so only "Set as End" applies there.
    val canSetStart =
      hotspotPack.startFrame != frameNo && (hotspotPack.startFrame == -1
          || frameNo < hotspotPack.startFrame
          || (hotspotPack.startFrame > -1 && hotspotPack.endFrame > -1))
    // This mirrors canSetStart: with end 10, no start and frame 3, "Set as End" is disabled.
    val canSetEnd =
      hotspotPack.endFrame != frameNo && (hotspotPack.endFrame == -1
          || frameNo > hotspotPack.endFrame
          || (hotspotPack.startFrame > -1 && hotspotPack.endFrame > -1))
    // The first argument is the id that the when block in the listener switches on.
    list.add(PopupItem(0, -1, "Set as Start", canSetStart))
    list.add(PopupItem(1, -1, "Set as End", canSetEnd))
    list.add(PopupItem(2, -1, "Change Color", true))
    PopupItem(3, -1, "Delete string", true).let {
      it.textColor = 0xFFF6402C.toInt()
      list.add(it)
    }
    // If all three content fields are empty, only "Attach Content" is offered; otherwise "Delete
    // Content" and "Edit Content" are offered.
    if (TextUtils.isEmpty(hotspotPack.textContent)
      && TextUtils.isEmpty(hotspotPack.urlContent)
      && TextUtils.isEmpty(hotspotPack.filename)
    ) {
      list.add(PopupItem(4, -1, "Attach Content", true))
    } else {
      list.add(PopupItem(5, -1, "Delete Content", true))
      list.add(PopupItem(6, -1, "Edit Content", true))
    }
    PopupBuilder.withContext(activity)
      .withLayout(160, 2, 0)
      .withAnchor(hotspotPoint2)
      .withItems(list)
      .withListener { window, item ->
        window.dismiss()
        // A tap on a disabled item still closes the window but does nothing else.
        if (!item.isEnable) return@withListener
        when (item.id) {
          0 -> {
            hotspotPack.startFrame = frameNo
            validateString(hotspotPack, hotspotPosPack, frameNo)
          }
          1 -> {
            hotspotPack.endFrame = frameNo
            validateString(hotspotPack, hotspotPosPack, frameNo)
          }
          2 -> {
            val cd = ColorPickerDialog(activity, hotspotPack)
            cd.setListener(object : ColorPickerDialog.IColorPickerListener {
              override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
                // The color is stored as a comma-separated string of argb entries 1 to 3, leaving
                // out entry 0.
                hotspotPack.color = argb[1].toString() + "," + argb[2] + "," + argb[3]
                imageView360.invalidateView()
              }
            })
            cd.show()
          }
          // Attaching new content and editing existing content both open the same editor callback.
          6, 4 -> {
            contentListener?.onEditContent(modelPack, hotspotPack, hotspotPoint2)
          }
          5 -> {
            DialogHelper.showAlertDialog(activity,
              "Delete content",
              "Are you sure you want to delete attached content?",
              "yes", "no",
              { dialog, which ->
                DialogHelper.dismissDialog(dialog)
                // Once these fields are cleared, the emptiness check above makes the next popup
                // offer "Attach Content" again.
                hotspotPack.textContent = ""
                hotspotPack.urlContent = ""
                hotspotPack.contentType = "plane"
                hotspotPack.filename = ""
              })
          }
          3 -> {
            DialogHelper.showAlertDialog(activity, "Delete string",
              "Are you sure you want to delete all points in this string?",
              "yes", "no", { dialog, which ->
                DialogHelper.dismissDialog(dialog)
                // This runs only after the user confirms, and removes the whole string rather than
                // the tapped point.
                imageView360.deleteHotspot(hotspotPack)
              })
          }
        }
      }
      .build()
      .show()
  }

  private fun validateString(hotspotPack: HotspotPack, hotspotPosPack: HotspotPosPack, frameNo: Int) {
    // Clearing both flags turns this point into a real point, so the later !isNew filters keep it
    // as an anchor for interpolation.
    hotspotPosPack.isNew = false
    hotspotPosPack.isGhost = false
    hotspotPack.localFrames[frameNo] = hotspotPosPack
    if (hotspotPack.startFrame != -1 && hotspotPack.endFrame != -1) {
      // begin adjusting string
      modelPack.reInitFrameIndex()
      val degree = modelPack.degree
      if (degree == 360) {
        // auto completing for strings on 360 model that make one circle
        // 1. check if string has only 1 part
        val startFrame = Math.min(hotspotPack.startFrame, hotspotPack.endFrame)
        hotspotPack.endFrame = Math.max(hotspotPack.startFrame, hotspotPack.endFrame)
        hotspotPack.startFrame = startFrame
        val length = hotspotPack.endFrame - hotspotPack.startFrame
        // This counts the frames on the wrap-around path. With lastFrame 35, start 2 and end 30,
        // length is 28 and partialLength is 2+5+2=9, which equals the frames 30..35 and 0..2
        // collected below.
        val partialLength = hotspotPack.startFrame + (modelPack.lastFrame - hotspotPack.endFrame) + 2
        var hasClassicPoint = false
        // The loop looks for any real point strictly between start and end; finding one means the
        // string runs forward rather than wrapping.
        for (i in hotspotPack.startFrame + 1 until hotspotPack.endFrame) {
          val pack = hotspotPack.localFrames[i]
          if (pack != null && !pack.isNew) {
            hasClassicPoint = true
            break
          }
        }
        // The wrap-around reading is chosen only when the forward span is longer than the wrapped
        // one and has no real points inside it.
        if (length > partialLength && !hasClassicPoint) {
          // string has only 1 part
          // keep only the frames wrapping around the last frame and interpolate ghost points
          val frames = mutableListOf<Int>()
          run {
            var i = hotspotPack.endFrame
            while (i <= modelPack.lastFrame) {
              frames.add(i)
              i++
            }
          }
          run {
            var i = 0
            while (i <= hotspotPack.startFrame) {
              frames.add(i)
              i++
            }
          }
          // Every frame off the wrap-around path is dropped, including the interior of the forward
          // span.
          val iterator = hotspotPack.localFrames.entries.iterator()
          while (iterator.hasNext()) {
            if (!frames.contains(iterator.next().key)) {
              iterator.remove()
            }
          }
          // Each frame on the path that has no point gets a placeholder at 0,0, so the
          // interpolation below can use !! safely.
          for (frame in frames) {
            if (hotspotPack.localFrames[frame] == null) {
              hotspotPack.localFrames[frame] = HotspotPosPack(0.0, 0.0, true)
            }
          }
          var p = 0
          // p is the index in frames of the last real point. The final index always closes a
          // segment, so trailing placeholders are also interpolated.
          for (i in 1 until partialLength) {
            val e = hotspotPack.localFrames[frames[i]]
            if (e != null && !e.isNew || i + 1 == partialLength) {
              // fill ghost points between the previous real point and this one
              val start = hotspotPack.localFrames[frames[p]]
              val stop = hotspotPack.localFrames[frames[i]]
              // Each ghost steps by the gap over (i - p). With p 0 and i 4, frames 1, 2 and 3
              // get 1/4, 2/4 and 3/4 of it. When i is p + 1 the inner loop never runs and this
              // quotient is unused.
              val dx = (stop!!.left - start!!.left) / (i - p).toFloat()
              val dy = (stop.top - start.top) / (i - p).toFloat()
              val left = start.left
              val top = start.top
              var x = 1
              for (j in p + 1 until i) {
                hotspotPack.localFrames[frames[j]]!!.left = left + dx * x
                hotspotPack.localFrames[frames[j]]!!.top = top + dy * x
                x++
              }
              // The next segment starts from this point.
              p = i
            }
          }
        } else {
          // string has several parts
          // as usual
          adjustStringAsUsual(hotspotPack)
        }
      } else {
        adjustStringAsUsual(hotspotPack)
      }
    }
    if (!hotspotPosPack.isGhost) {
      imageView360.invalidateView()
    }
  }

  /**
   * This handles a string that runs forward from startFrame to endFrame. It keeps only frames in
   * that range, fills gaps with placeholders, then sets every point between each pair of
   * consecutive real points on a straight line.
   */
  private fun adjustStringAsUsual(hotspotPack: HotspotPack) {
    val startFrame = Math.min(hotspotPack.startFrame, hotspotPack.endFrame)
    hotspotPack.endFrame = Math.max(hotspotPack.startFrame, hotspotPack.endFrame)
    hotspotPack.startFrame = startFrame
    // remove all unwanted frames
    val iterator = hotspotPack.localFrames.entries.iterator()
    while (iterator.hasNext()) {
      // Only the key is destructured; the value isn't needed to decide removal.
      val (key) = iterator.next()
      if (key < hotspotPack.startFrame || key > hotspotPack.endFrame) {
        iterator.remove()
      }
    }
    // create ghost points
    for (i in hotspotPack.startFrame..hotspotPack.endFrame) {
      val pack = hotspotPack.localFrames[i]
      if (pack == null) {
        hotspotPack.localFrames[i] = HotspotPosPack(0.0, 0.0, true)
      }
    }

    // sort all points by frame No.
    val sortedMap = hotspotPack.localFrames.toSortedMap(Comparator { o1, o2 -> o1.compareTo(o2) })

    // validate and adjust
    val points = sortedMap.filter { !it.value.isNew }
    // Each real point is paired with the next real point, and the segment between them is
    // re-positioned; the last real point has no successor and is skipped.
    for (i in points) {
      val frame1 = i.key
      val frame2 = getNextOf(sortedMap, frame1)
      if (frame2 != null) {
        autoPos(i, frame2, sortedMap)
      }
    }
    // The sorted result replaces the map's contents, so the same localFrames object keeps its
    // identity.
    hotspotPack.localFrames.clear()
    hotspotPack.localFrames.putAll(sortedMap)
  }

  /**
   * Linearly re-positions all points from [from] to [to], starting at the position of [from].
   */
  private fun autoPos(from: Map.Entry<Int, HotspotPosPack>?, to: Map.Entry<Int, HotspotPosPack>?, points: SortedMap<Int, HotspotPosPack>) {
    // A null endpoint leaves the points unchanged.
    if (from != null && to != null) {
      val length = to.key - from.key + 0f
      val dx = (to.value.left - from.value.left) / length
      val dy = (to.value.top - from.value.top) / length
      val x = from.value.left
      val y = from.value.top
      var a = 0
      // a counts entries, not frame numbers, so the positions are correct only because every frame
      // in the range was filled. With real points at 2 (left 0) and 6 (left 8), frames 2..6 get 0,
      // 2, 4, 6 and 8.
      points
        .filter { from.key<=it.key&&it.key<=to.key }
        .forEach {
          it.value.left = x + dx * a
          it.value.top = y + dy * a
          a++
        }
    }
  }

  /**
   * This returns the first real point after frameNo in ascending order, or null if none follows.
   */
  private fun getNextOf(points: SortedMap<Int, HotspotPosPack>, frameNo: Int): Map.Entry<Int, HotspotPosPack>? {
    points
      .forEach {
        val frame = it.key
        if (frame > frameNo && !it.value.isNew) {
          return it
        }
      }
    return null
  }

  /**
   * Dropping a dragged point re-runs the same storage and interpolation as setting a start or end.
   */
  override fun onPointMoveFinished(hotspotPack: HotspotPack, hotspotPosPack: HotspotPosPack, frameNo: Int) {
    validateString(hotspotPack, hotspotPosPack, frameNo)
  }

  private fun getYouTubeId(youTubeUrl: String): String? {
    val pattern = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*"
    val compiledPattern = Pattern.compile(pattern)
    val matcher = compiledPattern.matcher(youTubeUrl)
    return if (matcher.find()) {
      matcher.group()
    } else null
  }

}
