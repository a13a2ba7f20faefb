/*
 * Turns the frames captured for a model into its final numbered images, working off the UI thread.
 * onStart fires first, doInBackground clears old outputs and picks a path by capture type, and
 * onFinished fires afterwards. The turntable and walkaround paths choose captured frames for each
 * output slot by azimuth, keep the sharpest of up to three tries, then rotate and crop to the
 * preferred aspect ratio. The multi-image path only rotates and crops. Each path ends by
 * overwriting ap.frameRate and ap.frameAngles, so these should be read only after onFinished.
 */
package com.selvefen.glo3d.automotive.capture.utility

import android.os.AsyncTask
import android.util.Log
import android.util.Range
import com.selvefen.glo3d.automotive.capture.PreviewPhotographyActivity
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import java.io.File
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ManualCaptureProcessor(val activity: PreviewPhotographyActivity,
                             val ap: AutomotivePack,
                             val mp: ModelPack,
                             val listener: ManualCaptureProcessorCallback):
        AsyncTask<Void, Void, Boolean>() {

    /**
     * When true, the walkaround path avoids a captured frame already assigned to another slot.
     */
    private val SKIP_DUPLICATE = true
    /**
     * Sharpness score above which the candidate search for a slot stops early.
     */
    private val SHARPNEES: Int = 15
    /**
     * Read once at construction from user settings and passed to every crop.
     */
    private val aspectRatio: Double = PrefManager(activity).generalUserSettings.defaultFixedAspectRatio
    private val rotation = ap.rotation
    private val ip: ImageProcessing = ImageProcessing(activity)
    private val sm: SaveManager = SaveManager(activity)
    /**
     * Capture-index ranges between consecutive angle picks; the walkaround path fills its odd
     * slots from them.
     */
    private val lst: LinkedList<Range<Int>> = LinkedList<Range<Int>>()
    /**
     * Maps an output slot index to the position of the captured frame chosen for it.
     */
    private var frameAngles: HashMap<Int, DevicePosition> = hashMapOf()

    override fun onPreExecute() {
        listener.onStart()
    }

    override fun doInBackground(vararg params: Void?): Boolean {

        // Deletes outputs from an earlier run, so the existence checks in the crop loops see only
        // files written now.
        for (i in 0 until ap.frameRate) {
            sm.getFileFromInt(mp.id + "_" + i + ".jpg").delete()
        }

        when {
            // Any other capture type does nothing and still reports success.
            ap.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE -> startExtractByAngle()
            ap.captureType == UserSettingPack.CAPTURE_TYPE_WALKAROUND -> startExtractCombinationOfTomeAndAngle()
            ap.captureType == UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES -> onlyRotateAndCrop()
        }
        return true
    }

    /**
     * Runs in two passes: even slots are picked by target angle, then each odd slot is picked from
     * the capture indices between neighbouring even picks. With frameRate 24, slots 0 to 22 give
     * 11 ranges plus one reaching the last capture index, so the second pass fills slots 1 to 23.
     */
    private fun startExtractCombinationOfTomeAndAngle() {

        var nominate = -1

        // Capture indices already assigned to any slot, consulted when SKIP_DUPLICATE is on.
        val lstRecord = ArrayList<Int>()

        var _compareNumber = -1
        for (z in 0 until ap.frameRate step 2) {

            val tempFrameOut = mp.id + "_" + z + ".jpg"
            val outputExtremeTemp = sm.getFileFromInt(tempFrameOut).absolutePath
            val usedNominate = ArrayList<Int>()
            var imageSharpnees = 0f
            var number = 0

            // Tries up to three candidates; a file is copied only when it beats the best score so
            // far, so a weaker later try never overwrites it.
            while (number < 3) {

                nominate = getNominate(z, usedNominate)

                if (SKIP_DUPLICATE) {
                    if (lstRecord.contains(nominate)) {
                        number++
                        continue
                    }
                }

                if (usedNominate.contains(nominate))
                    break

                val frameExtream = ap.captureFrameName + "_" + nominate + ".jpg"
                val fileAbsolutePath = sm.getFileFromInt(frameExtream).absolutePath

                val tempSar = ip.detectImageSharpness_(frameExtream)
                if (tempSar > imageSharpnees) {
                    sm.copyFile(fileAbsolutePath, outputExtremeTemp)
                    imageSharpnees = tempSar
                }
                if (imageSharpnees > SHARPNEES)
                    break
                usedNominate.add(nominate)
                number++
            }
            // Stored low to high because android.util.Range rejects a lower bound above the upper.
            if (z > 0) {
                lst.add(Range(min(_compareNumber, nominate), max(_compareNumber, nominate)))
            }
            frameAngles[z] = ap.frameAngles[nominate]!!
            lstRecord.add(nominate)
            _compareNumber = nominate
        }

        // The final range spans from the last pick to the highest captured index, giving the last
        // odd slot its search span.
        lst.add(Range<Int>(nominate, ap.frameAngles.toSortedMap().lastKey()))

        for (z in 0..lst.size - 1) {


            // Range z feeds odd slot 2z+1, so range 0 gives slot 1 and range 5 gives slot 11.
            val abs = z * 2 + 1
            val tempFrameOut = mp.id + "_" + abs + ".jpg"

            val outputExtremeTemp = sm.getFileFromInt(tempFrameOut).absolutePath

            val usedNominate = ArrayList<Int>()
            var imageSharpnees = 0f

            var i = 0
            while (i < 3) {
                nominate = getNominate(lst[z], usedNominate)

                // Assigned indices join usedNominate, so the next getNominate call moves outward
                // from the range middle.
                if (SKIP_DUPLICATE) {
                    if (lstRecord.contains(nominate)) {
                        usedNominate.add(nominate)
                        i++
                        continue
                    }
                }

                if (usedNominate.contains(nominate))
                    break

                val frameExtream = ap.captureFrameName + "_" + nominate + ".jpg"
                val fileAbsolutePath = sm.getFileFromInt(frameExtream).absolutePath

                val tempSar = ip.detectImageSharpness_(frameExtream)
                if (tempSar > imageSharpnees) {
                    sm.copyFile(fileAbsolutePath, outputExtremeTemp)
                    imageSharpnees = tempSar
                }
                if (imageSharpnees > SHARPNEES)
                    break
                usedNominate.add(nominate)
                i++
            }
            frameAngles[abs] = ap.frameAngles[nominate]!!
            lstRecord.add(nominate)
        }

        // Compacts the outputs: each existing file is cropped into the next free index and its
        // angle moves with it. With frameRate 3 and slot 1 missing, slot 2 becomes 1 and the count
        // ends at 2.
        var done_cropping = 0
        val renumberedAngles: HashMap<Int, DevicePosition> = hashMapOf()
        for (i in 0 until ap.frameRate) {
            val originalfilepath = sm.getFileFromInt(mp.id + "_" + i + ".jpg").absolutePath
            val croppedFile = sm.getFileFromInt(mp.id + "_" + done_cropping + ".jpg").absolutePath
            val file = File(originalfilepath)
            if (file.exists()) {
                ip.cropRotate_(originalfilepath, croppedFile, rotation, 0, aspectRatio.toFloat())
                frameAngles[i]?.let { renumberedAngles[done_cropping] = it }
                done_cropping++
            } else {

                Log.e("not-exists-source", i.toString() + ", " + mp.id + "_" + i + ".jpg")
            }
        }
        mp.frameRate = done_cropping
        ap.frameRate = done_cropping
        ap.frameAngles = renumberedAngles
    }



    /**
     * Each slot i targets 360 / frameRate * i degrees and takes the sharpest of up to three
     * closest captured frames, written to mp.id_i.jpg.
     */
    private fun startExtractByAngle() {

        var nominate = -1
        var _compareNumber = -1
        for (i in 0 until ap.frameRate) {

            val tempFrameOut = mp.id + "_" + i + ".jpg"
            val outputExtremeTemp = sm.getFileFromInt(tempFrameOut).absolutePath
            val usedNominate = ArrayList<Int>()
            var imageSharpnees = 0f



            for (number in 0..2) {
                nominate = getNominate(i, usedNominate)

                if (usedNominate.contains(nominate))
                    break

                val frameExtream = ap.captureFrameName + "_" + nominate + ".jpg"
                val fileAbsolutePath = sm.getFileFromInt(frameExtream).absolutePath

                val tempSar = ip.detectImageSharpness_(frameExtream)
                if (tempSar > imageSharpnees) {
                    sm.copyFile(fileAbsolutePath, outputExtremeTemp)
                    imageSharpnees = tempSar
                }
                if (imageSharpnees > SHARPNEES)
                    break
                usedNominate.add(nominate)
            }
            if (i > 0) {
                lst.add(Range(min(_compareNumber, nominate), max(_compareNumber, nominate)))
            }
            frameAngles[i] = ap.frameAngles[nominate]!!
            _compareNumber = nominate
        }

        var done_cropping = 0
        // Crops in place, since source and destination paths match; frameRate becomes the number
        // of outputs found, with no renumbering.
        for (i in 0 until ap.frameRate) {

            val originalfilepath = sm.getFileFromInt(mp.id + "_" + i + ".jpg").absolutePath
            val croppedFile = sm.getFileFromInt(mp.id + "_" + i + ".jpg").absolutePath
            val file = File(originalfilepath)
            if (file.exists()) {
                ip.cropRotate_(originalfilepath, croppedFile, rotation, 0, aspectRatio.toFloat())
                done_cropping++
            } else {

                Log.e("not-exists-source", i.toString() + ", " + mp.id + "_" + i + ".jpg")
            }
        }
        ap.frameRate = done_cropping
        ap.frameAngles = frameAngles
    }





    // picks the unused captured frame whose azimuth is closest to the target angle of the output frame
    private fun getNominate(frame: Int, prevFrames: ArrayList<Int>): Int {
        // For slot 5 of 24 the target is 360 / 24 * 5 = 75. The smallest absolute gap wins, and
        // gaps do not wrap, so 359 is 359 away from 0. Because diff starts at 360, an entry that
        // far off is never chosen, and -1 is returned when nothing qualifies.
        var nominate = -1
        var diff = 360f
        var degree = 0f
        val fullAngle = 360f
        val frames = ap.frameRate.toFloat()
        val targetDegree = fullAngle / frames * frame
        ap.frameAngles.forEach { entry ->
            val key = entry.key
            val value = entry.value
            if (abs(value.azimuth.accurateDegree - targetDegree) < diff) {

                if (!prevFrames.contains(key)) {
                    diff = abs(value.azimuth.accurateDegree - targetDegree)
                    degree = value.azimuth.accurateDegree
                    nominate = key
                }
            }
        }
        Log.e("nominate", frame.toString() + "," + degree + ", :number->" + nominate)

        return nominate
    }

    // searches outward from the middle of the range (0, +1, -1, +2, ...) for a frame not yet used
    private fun getNominate(range: Range<Int>, prevFrames: ArrayList<Int>): Int {
        // The middle uses integer division; for 10..14 the tries are 12, 13, 11, 14, 10, and if
        // all are used the last one tried is returned.
        val high = range.upper
        val low = range.lower
        val middle = (range.upper + range.lower) / 2
        var nominate = middle
        val length = range.upper - range.lower

        if (length >= 0) {
            var _number = 0
            for (i in 0..length) {
                nominate = (middle + _number).coerceAtMost(high).coerceAtLeast(low)
                if (!prevFrames.contains(nominate))
                    break

                // Offsets alternate 0, +1, -1, +2, -2, and so on.
                _number = if (_number <= 0) -_number + 1 else -_number
            }
        }


        return nominate
    }

    /**
     * Rotates and crops each raw captured frame into consecutively numbered outputs, skipping
     * missing sources without leaving gaps.
     */
    private fun onlyRotateAndCrop() {

        var cropTillIndex = 0
        for (i in 0 until ap.frameRate) {
            val originalfile = ap.captureFrameName + "_" + i + ".jpg"
            // frame without cropping and rotation
            val originalfilepath = sm.getFileFromInt(originalfile).absolutePath

            val croppedFile = mp.id + "_" + cropTillIndex + ".jpg"
            // frame with rotated and cropped according to fixed aspect ratio
            val croppedfilepath = sm.getFileFromInt(croppedFile).absolutePath

            if (File(originalfilepath).exists()) {
                ip.cropRotate_(originalfilepath, croppedfilepath, rotation, 0, aspectRatio.toFloat())
                cropTillIndex++

            } else {

                Log.e("not-exists-source", i.toString() + ", " + croppedFile)
            }
        }
        // Number of outputs actually written.
        ap.frameRate = cropTillIndex
        ap.frameAngles = frameAngles
    }

    override fun onPostExecute(result: Boolean?) {
        listener.onFinished()
    }

    interface ManualCaptureProcessorCallback {
        fun onFinished()
        fun onStart()
    }
}
