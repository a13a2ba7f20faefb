/*
 * Turns a finished automotive capture held in an AutomotivePack into a saved model record and an
 * UploadModelDTO that describes the upload job. call() first settles the model type and frame
 * rate. It then builds the model from a draft and moves each captured photo, panorama, document
 * and video to a fresh timestamp name. Every moved name is gathered in autoPack.fileAttachments,
 * and every missing or failed file is gathered in notExistFiles. The DTO is stored locally, and
 * the model is then either saved as new or merged into the recaptured model by
 * updateRecapturedModel. Finally spin frames are renamed, sizes are set, and all files are listed
 * as attachments before the DTO is stored again. call() changes autoPack in place (frame rate,
 * spin flags, filenames), so it is meant to run once per pack.
 */
package com.selvefen.glo3d.automotive.common

import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.DataLogger
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.datapack.DocumentPack
import com.selvefen.glo3d.datapack.GalleryPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.datapack.ModelMainFramePack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.RequestPacks
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dto.UpFile
import com.selvefen.glo3d.dto.UploadModelDTO
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.service.UploadModelJobService1
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.renledor.utils.ExportPdf
import com.renledor.utils.Utils
import java.io.File
import java.util.concurrent.Callable
import kotlin.math.roundToInt

/**
 * Runs as a Callable whose result is the prepared upload DTO. The activity is used as the context
 * for the file and preference helpers, and for building the model.
 */
class UploadTask2(private val context: AppCompatActivity,
                  private val autoPack: AutomotivePack,
                  private val recaptureModel: ModelPack?,
                  private val modelRequestPack: RequestPacks.ModelRequestPack,
                  private val permissionState: String
) : Callable<UploadModelDTO> {
    private val mSaveMgr = SaveManager(context)
    private val mPref = PrefManager(context)
    /**
     * Holds a single "deletedFrames" entry, which call() fills only after updateRecapturedModel
     * has already placed this map in the recapture post.
     */
    private val mModelDeletedFrame = HashMap<String, Any>()
    /**
     * Collects one record per file that was null, missing or failed to rename, keyed by a push id.
     * All of them are reported to the database in one call near the end of call().
     */
    private val notExistFiles = HashMap<String, Any>()

    override fun call(): UploadModelDTO {
        // if recapture, delete all related model file
        val isRecapture = autoPack.isRecapture &&
                !autoPack.recaptureModelId.isNullOrEmpty() &&
                !autoPack.recaptureModelOwnerId.isNullOrEmpty() &&
                recaptureModel != null &&
                recaptureModel.id.isNotEmpty() &&
                recaptureModel.ownerId.isNotEmpty()
        // The recapture path reuses the old model's id further down, so the local files tied to
        // that model are removed before any new file is written.
        if (isRecapture) mSaveMgr.deleteAllRelatedModelFile(recaptureModel)

        // ModelType
        var modelType = if (autoPack.hasSpin) {
            // Capture types other than turntable and multi-images fall back to
            // "automotive-manual". A pack without a spin is always "automotive-overallExterior".
            when(autoPack.captureType) {
                UserSettingPack.CAPTURE_TYPE_TURNTABLE -> "automotive-turntable"
                UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES -> "automotive-multiImages"
                else -> "automotive-manual"
            }
        } else {
            "automotive-overallExterior"
        }

        // set frame rate when only overall
        if (autoPack.capture360SpinSkipped) {
            // recapture keeps the frame rate of the old model
            autoPack.frameRate = if (isRecapture) recaptureModel!!.frameRate else 0
        } else {
            autoPack.frameRate = autoPack.frameRate
        }

        // when added overall to skipped model360
        if (autoPack.hasSpin && (autoPack.capture360SpinSkipped && autoPack.overallExPhotos.any { !it.file.isNullOrEmpty() })) {
            // On a recapture, the spin model is turned into an overall-exterior model only if the
            // old model already was one. Otherwise it keeps the spin type and the old model's
            // frame rate set just above. Example: 8 overall slots with 2 empty ones give frameRate
            // 6.
            if (isRecapture) {
                if (recaptureModel!!.type == "automotive-overallExterior") {
                    modelType = "automotive-overallExterior"
                    autoPack.frameRate = autoPack.overallExPhotos.count { !it.file.isNullOrEmpty() }
                    autoPack.hasSpin = false
                    autoPack.capture360SpinSkipped = false
                }
            } else {
                modelType = "automotive-overallExterior"
                autoPack.frameRate = autoPack.overallExPhotos.count { !it.file.isNullOrEmpty() }
                autoPack.hasSpin = false
                autoPack.capture360SpinSkipped = false
            }
        }
        // create ModelPack to generate model
        val draft = ModelPack().apply {
            name = autoPack.name
            description = autoPack.desc
            pin = autoPack.vinNumber
            frameRate = autoPack.frameRate
            // Only turntable captures take their direction from the driving side (right-hand drive
            // means not reversed). Every other capture type is reversed.
            isReversed = if (autoPack.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE) {
                !autoPack.isRightHandDrive
            } else {
                true
            }
            firstFrame = 0
            // The frames run from 0 to frameRate-1. For example, 36 frames give lastFrame 35. A
            // frame rate of 0 would give -1, which is clamped to 0.
            lastFrame = (autoPack.frameRate-1).coerceAtLeast(0)
            degree = 360
            type = modelType!!
            verticalType = autoPack.verticalType
            carType = autoPack.carKindPack?.id
            isRightHandDrive = autoPack.isRightHandDrive
            fixedAspectRatio = autoPack.aspectRatio
        }
        // create model
        val newModelId = if (isRecapture) {
            // A recapture writes over the existing model id, so every later database write targets
            // the old record. A new capture gets a fresh id from the database layer.
            recaptureModel!!.id
        } else {
            DbInteractor.getInstance().newModelId
        }
        // The generated model gets fields from the draft and is then overridden below with values
        // that genOriginalModel does not take from the draft.
        val model = UploadModelJobService1.genOriginalModel(context, newModelId, draft, modelType)
        model.apply {
            listingUrl = autoPack.listingUrl
            thumbFrameNumber = 0
            verticalType = autoPack.verticalType
            status = autoPack.status
            description = autoPack.desc
            permissionState = this@UploadTask2.permissionState
            vinScannerType = autoPack.vinNumberType
            bgProcessingState = ""
            fixedAspectRatio = autoPack.aspectRatio
            aspectRatio = autoPack.aspectRatio
            capturedLens = autoPack.capturedLens
            isNewCar = autoPack.isNewCar
            // verSett() uses !!, so this throws a NullPointerException when no vertical settings
            // are stored.
            overallExPhotosType = verSett().overallExPhotosType
            backgroundActions.isRemoveGlassDisabled = verSett().isRemoveGlassDisabled
            // This flag is set when at least one overall photo has a file. It later decides
            // whether background requests are saved and how main frames merge on recapture.
            isOverallExterior = autoPack.overallExPhotos.any { !it.file.isNullOrEmpty() }
        }
        // chrome data
        autoPack.decodedVINPack?.let {
            // Only VIN decodes that have finished are attached, keyed by the VIN itself.
            if (it.isDone) {
                model.chromeData[it.vin] = it
            }
        }

        // The list starts empty here. changeName and addToAttachments fill it, and the
        // feature-report check and the final gallery attachment step both read it.
        autoPack.fileAttachments = ArrayList()

        // default 360
        var defaultPano : HotspotPack? = null
        // carKindPack must be set, because this and the later !! reads throw otherwise. Only the
        // first default panorama with a filename is used. The loop below skips the "default"
        // location, so any other default panoramas are dropped.
        autoPack.carKindPack!!.panoramas.firstOrNull { it.location == "default" && it.filename != "" }?.let { default ->
            defaultPano = default
            default.let {
                it.id = it.id
                it.filename = changeName(it.filename, "panoramas", it.id)
                it.parentId = "default"
                it.contentType = "sphere"
                it.icon = "360"
                it.galleryType = "interior"
                model.hotspots.add(it)
            }
        }
        // panoramas
        autoPack.carKindPack!!.panoramas.filter { it.filename != "" &&  it.location != "default" }.forEach { hotspot ->
            hotspot.let {
                it.id = it.id
                it.filename = changeName(it.filename, "panoramas", it.id)
                it.galleryType = it.location
                // Exterior panoramas hang off the spin and interior ones hang off the default
                // panorama. Other locations are kept only when their type is "gallery", and all
                // remaining ones are dropped.
                if (it.location == "exterior") {
                    it.parentId = "360Image"
                    model.hotspots.add(it)
                } else if (it.location == "interior") {
                    it.parentId = defaultPano?.id ?: ""
                    // This re-bases the angle from the capture's default to the panorama's
                    // default. Example: latitude 10, capture default 5 and panorama default 20
                    // give 25.
                    it.latitude = it.latitude - autoPack.defaultLatitude + (defaultPano?.defaultLatitude ?: 0f)
                    it.longitude = it.longitude - autoPack.defaultLongitude + (defaultPano?.defaultLongitude ?: 0f)
                    it.contentType = "sphere"
                    model.hotspots.add(it)
                } else if (it.type == "gallery") {
                    model.galleryContents.add(
                        GalleryPack().apply {
                            id = it.id
                            textContent = it.textContent
                            contentType = it.contentType
                            filename = it.filename
                            isHidden = it.isHidden
                            galleryType = it.location
                            category = "gallery"
                        }
                    )
                }
            }
        }
        // The 2D interior image is used only when no default panorama was found. Its "image"
        // content type sends interior hotspots without a 2D position to the gallery below and skips
        // the latitude/longitude shift.
        if(defaultPano == null && autoPack.interior2DFilename?.isNotEmpty() ?:false){
            // The "image" content type makes the interior loop below skip the angle shift and send
            // hotspots without a 2D position to the gallery.
            defaultPano = HotspotPack().apply {
                id = "interior_2d"
                filename = changeName(autoPack.interior2DFilename, "interior_2d", id)
                parentId = "default"
                contentType = "image"
                icon = "360"
                textContent = "2D Interior"
                galleryType = "interior"
            }
            model.hotspots.add(defaultPano!!)
        }
        // interiors
        autoPack.carKindPack!!.interiors.filter { it.filename != "" }.forEach { hotspot ->
            hotspot.let {
                it.id = it.id
                // An empty name means the source was missing. The hotspot is still kept, marked as
                // "plane", with an empty filename.
                var newName = changeName(it.filename, it.type, it.id)
                if(newName.isEmpty()){
                    it.contentType = "plane"
                }
                // Feature-report hotspots that point at the same original file are switched to the
                // new name. The feature loop further down then finds that name already attached
                // and does not rename it again.
                autoPack.featureReportHotspots.filter { it.filename == hotspot.filename }.forEach {
                    it.filename =newName
                }
                it.filename = newName
                it.galleryType = "interior"
                // Under a 2D interior, a hotspot without a 2D position can't be placed, so it goes to the gallery.
                if (defaultPano?.contentType == "image" && !it.is2DHotspot()) it.type = "gallery"
                if (it.type == "gallery") {
                    model.galleryContents.add(
                        GalleryPack().apply {
                            id = it.id
                            textContent = it.textContent
                            contentType = it.contentType
                            filename = it.filename
                            isHidden = it.isHidden
                            galleryType = "interior"
                            category = "gallery"
                        }
                    )
                } else {
                    // With no default panorama and no 2D interior, the parent is null.
                    it.parentId = defaultPano?.id
                    if (defaultPano?.contentType == "sphere") {
                        // Only a sphere parent gets the latitude/longitude shift. Under a 2D image
                        // the coordinates stay as they were captured.
                        it.latitude = it.latitude - autoPack.defaultLatitude + defaultPano!!.defaultLatitude
                        it.longitude = it.longitude - autoPack.defaultLongitude + defaultPano!!.defaultLongitude
                    }
                    model.hotspots.add(it)
                }
            }
        }
        // exteriors
        autoPack.carKindPack!!.exteriors.filter { it.filename != "" }.forEach { hotspot ->
            hotspot.let {
                it.id = it.id
                var newName = changeName(it.filename, it.type, it.id)
                if(newName.isEmpty()){
                    it.contentType = "plane"
                }
                autoPack.featureReportHotspots.filter { it.filename == hotspot.filename }.forEach{
                    it.filename =newName
                }
                it.filename = newName
                it.galleryType = "exterior"
                if (it.type == "gallery") {
                    model.galleryContents.add(
                        GalleryPack().apply {
                            id = it.id
                            textContent = it.textContent
                            contentType = it.contentType
                            filename = it.filename
                            isHidden = it.isHidden
                            galleryType = "exterior"
                            category = "gallery"
                        }
                    )
                } else {
                    it.parentId = "360Image"
                    // Without a spin there are no frames to place the hotspot on, so its per-frame
                    // positions are dropped.
                    if (!autoPack.hasSpin) it.localFrames.clear()
                    model.hotspots.add(it)
                }
            }
        }
        // This runs after the panoramas were given the "360" icon, so that icon is replaced too.
        // Hotspots added further down (spin condition reports) keep their own color and icon.
        model.hotspots.forEach { hotspot ->
            hotspot.color = autoPack.defaultHotspotColor
            hotspot.icon = autoPack.defaultHotspotIcon
        }

        // make real frame number
        model.hotspots.filter { it.parentId == "360Image" }.forEach { hotspot ->
            val frames = HashMap<Int, HotspotPosPack>()
            // Frame keys are stored against 24 frames and are scaled to the real frame rate. With
            // 36 frames, key 12 becomes 18 and key 23 becomes 35 (34.5 rounded). When two keys
            // land on the same frame, the first in iteration order wins. For example, with 12
            // frames, keys 1 and 2 both map to 1.
            hotspot.localFrames.forEach {
                // scale the frame index from 24 frames to the captured frame rate
                val frameFake = (it.key.toFloat() / 24f * autoPack.frameRate).roundToInt()
                if (frames[frameFake] == null) {
                    frames[frameFake] = it.value
                }
            }
            hotspot.localFrames.clear()
            hotspot.localFrames.putAll(frames)
        }

        // customFields
        autoPack.carSpecs.filter { it.defaultValue != "" }.forEach {
            // Only car specs with a non-empty default value become custom fields.
            model.customFields[it.id] = it.defaultValue
        }

        // spinConditionReportHotspots
        autoPack.spinConditionReportHotspots.forEach {
            it.let { hotspot ->
                hotspot.id = hotspot.id
                // These are added after the frame-scaling pass, so their frame keys are stored as
                // captured, without scaling.
                hotspot.filename = changeName(hotspot.filename, "spinCondition", hotspot.id)
                hotspot.parentId = "360Image"
                model.hotspots.add(it)
            }
        }

        // conditionReportHotspots
        autoPack.conditionReportHotspots.forEach {
            // Each condition report gets a new id from the database layer. The file is renamed
            // only when there is one, and delay() spaces out the id requests.
            it.id = DbInteractor.getInstance().getNewHotspotId(model.ownerId, model.id)
            if(it.filename != ""){
                it.filename = changeName(it.filename, "2dCondition", it.id)
            }
            model.conditionReports.add(it)
            delay()
        }
        // conditionReportNoMapping
        autoPack.conditionReportNoMapping.forEach {
            it.id = DbInteractor.getInstance().getNewHotspotId(model.ownerId, model.id)
            // Unlike the mapped reports, the file is renamed even when the name is empty or null.
            // A missing file then leaves an empty filename and an entry in notExistFiles.
            it.filename = changeName(it.filename, "mappingCondition", it.id)
            model.galleryContents.add(
                    GalleryPack().apply {
                        id = it.id
                        textContent = it.textContent
                        contentType = it.contentType
                        filename = it.filename
                        isHidden = it.isHidden
                        galleryType = "exterior"
                        category = it.category
                    }
            )
        }
        // feature Report Hotspots
        autoPack.featureReportHotspots.forEach {
            // A name already in the attachment list was renamed in the interior/exterior loops, so
            // renaming it again would look for a file that is gone.
            if(!it.filename.isNullOrEmpty() && !autoPack.fileAttachments.contains(it.filename)){
                it.filename = changeName(it.filename, "feature", it.id)
            }

            model.featureReports.add(it)
            // Matching is case-insensitive, and anything neither "Safety" nor "Entertainment"
            // counts as luxury. Each list is joined with commas, so "ABS" and then "Airbag" give
            // "ABS,Airbag".
            if (it.featureType.contains("Safety", true)) {
                model.safetyFeatures += if (model.safetyFeatures.isNullOrEmpty()) it.textContent else ",${it.textContent}"
            } else if (it.featureType.contains("Entertainment", true)) {
                model.entertainmentFeatures += if (model.entertainmentFeatures.isNullOrEmpty()) it.textContent else ",${it.textContent}"
            } else {
                model.luxuryFeatures += if (model.luxuryFeatures.isNullOrEmpty()) it.textContent else ",${it.textContent}"
            }
            delay()
        }

        // overallExPhotos
        autoPack.overallExPhotos.filter { !it.file.isNullOrEmpty() }
                .sortedBy { it.displayOrder }
                .forEachIndexed { index, frame ->
            ModelMainFramePack().apply {
                id = frame.id
                // The photo's file field is a full path, hence isFullPath. The order follows
                // displayOrder after empty slots are removed, so it always runs 0 to n-1 with no
                // gaps.
                filename = changeName(frame.file, "overall", id, true)
                order = index
                this.frame = 0
            }.let {
                model.mainFrames[it.id] = it
                // if model 360 skipped, save this photo first
                if (!autoPack.hasSpin) {
                    // Copies are named tmp_overall_ex_model_0, _1 and so on, the pattern that the
                    // spin-frame rename below builds from resultFrameName. After the overall
                    // conversion, frameRate equals the photo count, so the indices line up.
                    autoPack.resultFrameName = "tmp_overall_ex_model"
                    val newFileName = "${autoPack.resultFrameName}_$index"
                    // new file
                    val newFile = mSaveMgr.getFile(newFileName, ".jpg")
                    val photoFile = mSaveMgr.getFile(it.filename, "")
                    mSaveMgr.copyFile(photoFile, newFile)
                }
            }
        }

        // documents
        if (!autoPack.documents.isNullOrEmpty()) {
            autoPack.documents.filter { !it.frames.isNullOrEmpty() }.forEach { f ->
                val newName = "${System.currentTimeMillis()}.pdf"
                // Each document's page frames become one PDF named by the current time. The frame
                // files are deleted once the PDF is saved.
                ExportPdf.exportPdf(f.frames).let {
                    DocumentPack().apply {
                        // The id is the current time plus 10, so it differs from the filename's
                        // timestamp.
                        id = (System.currentTimeMillis() + 10).toString()
                        filename = newName
                        size = mSaveMgr.savePdf(it, newName)
                        contentType = "pdf"
                        textContent = f.name

                        model.documents[id] = this
                        Utils.deleteFiles(f.frames)
                        addToAttachments(filename!!)
                    }
                }
            }
        }

        // mirrorUndercarriageFilename
        autoPack.mirrorUndercarriageFilename?.let {
            if (it.isNotEmpty()) {
                // The video is moved to a name built from the model id. A missing source or a
                // failed move is recorded under a fixed key instead of being attached.
                val newName = "mirror_undercarriage_${model.id}.mp4"
                val oldFile = mSaveMgr.getFile(it, "")
                val sourceFile = File(oldFile)
                if (!sourceFile.exists()) {
                    addNotExist("${model.id}_mirror_undercarriage", "", "source_is_not_exist", "mirror_undercarriage", "")
                } else {
                    val renamed = mSaveMgr.getFile(newName, "")
                    val newF = File(renamed)
                    sourceFile.renameTo(newF)
                    if (!newF.exists()) {
                        addNotExist("${model.id}_mirror_undercarriage", "", "renamed_is_not_exist", "mirror_undercarriage", "")
                    } else {
                        addToAttachments(newName)
                        model.undercarriageInputFileName = newName
                    }
                }
            }
        }

        // update database (save offline)
        val umd = UploadModelDTO(model, 0, 0,!autoPack.capture360SpinSkipped)
        umd.apply {
            src = model.id
            dst = model.id
            isReadyToUpload = false
        }
        mPref.insert(umd)

        var resultModel = model
        // A recapture returns the merged old model. From here on resultModel stands for whichever
        // record the upload targets.
        if (isRecapture) {
            // if recapture, set model edit version
            resultModel = updateRecapturedModel(autoPack, recaptureModel, model, umd)
        } else {
            // if normal new upload, always update db data
            val logger = DataLogger()
            logger.capturedModel(context, model.type)

            // For new vs recapture
            DbInteractor.getInstance().saveNewModelWithHSCR(model)
            // editVersion is reset after the save, so the saved record and the in-memory model can
            // differ in this field.
            model.editVersion = 0
        }

        // save request when this is processing model
        if (resultModel.frameRate > 0 || resultModel.isOverallExterior) {
            // Background requests are saved only for models that have spin frames or overall
            // photos to process.
            DbInteractor.getInstance().saveBackgroundRequests(resultModel.id, modelRequestPack, true)
        }

        // finally is walkaround video
        if (autoPack.walkaroundVideo.hasCaptured()) {
            // The videos are renamed with the result model's id and index. Each failure is
            // recorded under its own key.
            autoPack.walkaroundVideo.filenames.forEachIndexed { index, oldName ->
                val newName = "wa_vid_${resultModel.id}_$index.mp4"
                val oldFile = mSaveMgr.getFile(oldName, "")
                val sourceFile = File(oldFile)
                if (!sourceFile.exists()) {
                    addNotExist("${resultModel.id}_walk_around_video_$index", "", "source_is_not_exist", "walk_around_video", "")
                } else {
                    val renamed = mSaveMgr.getFile(newName, "")
                    val newF = File(renamed)
                    sourceFile.renameTo(newF)
                    if (!newF.exists()) {
                        addNotExist("${resultModel.id}_walk_around_video_$index", "", "renamed_is_not_exist", "walk_around_video", "")
                    } else {
                        addToAttachments(newName)
                    }
                }
                // The list entry takes the new name whether or not the move worked, and that list
                // is what gets saved just below.
                autoPack.walkaroundVideo.filenames[index] = newName
            }
            DbInteractor.getInstance().saveWalkaroundVideo(resultModel.id, autoPack.walkaroundVideo)
        }

        // finish check and update model frame flaw
        umd.editVersion = resultModel.editVersion
        // This becomes true once one spin frame has been decoded and used to set the upload sizes,
        // so only the first readable frame is decoded.
        var reInitFlag = false
        if (!autoPack.capture360SpinSkipped) {
            // when model 360 captured :) :) :) that's fine | but multi images...
            if (resultModel.type != "automotive-multiImages") {
                // Every capture type except multi-images counts frames 0 to frameRate-1 as
                // captured. Multi-images keeps its own per-frame flags.
                for (frame in 0 until autoPack.frameRate) {
                    autoPack.capturedFrames[frame] = true
                }
            }
            // update deletedFrames, frames list captured here
            // capturedFrames: <Int, Boolean>
            autoPack.capturedFrames.filter { it.value }.forEach { (k, _) ->
                val rm = autoPack.resultFrameName + "_$k.jpg"
                // Frame k moves from resultFrameName_k.jpg to <modelId>_k.jpg. Later steps look
                // for files only by the new name.
                val nf = resultModel.id + "_$k.jpg"
                val rmFile = mSaveMgr.getFileFromInt(rm)
                val nfFile = mSaveMgr.getFileFromInt(nf)
                rmFile.renameTo(nfFile)
                if (!reInitFlag) {
                    // The size setting is scaled from the pixel count of the first decodable frame
                    // (width × height). The bitmap is then recycled, because only its size is
                    // needed.
                    val bitmap = mSaveMgr.getBitmapFromInt(nf)
                    bitmap?.let { b ->
                        umd.reInitAutomotiveSize(
                                genSett().modelSize,
                                b.width * b.height
                        )
                        b.recycle()
                        reInitFlag = true
                    }
                }
            }
            val deletedFrames = HashMap<String, String>()
            // Frames flagged false are posted as deleted. Each one maps its number to the same
            // number as a string, for example 7 to "7".
            autoPack.capturedFrames.filter { !it.value }.forEach { (k, _) ->
                deletedFrames[k.toString()] = "$k"
            }
            // This fills the map that updateRecapturedModel placed in the recapture post earlier.
            // It is also sent straight to the model record.
            mModelDeletedFrame["deletedFrames"] = deletedFrames
            // wait update frame on upload service
            DbInteractor.getInstance().updateModelPost(resultModel.id, mModelDeletedFrame)
        }
        // A new capture with no decodable frame (or no spin at all) still gets sizes set, using a
        // pixel count of 0. A recapture with no decodable frame skips this.
        if (!isRecapture && !reInitFlag) {
            umd.reInitAutomotiveSize(
                    genSett().modelSize,
                    0
            )
        }

        // add the rest file to upload DAO also need a lot of information to build the job
        umd.apply {
            frameRate = autoPack.frameRate
            thumbnailFrameNumber = autoPack.getThumbFrameNumber()
            mModelRequestPack = modelRequestPack
            isFromVideoSource = false
            isFromNewAutomotive = true
            // The glo value is taken from the vertical settings' exterior filter value times 16.
            glo = verSett().exteriorGloFilterValue * 16
            colorCorrection = 0
        }

        // report file not exist
        DbInteractor.getInstance().reportFileExisting(resultModel.id, notExistFiles)

        // add file path to fileAttachment
        if (umd.contain360SpinFrames) {
            // Each captured frame adds one attachment per size key, at
            // "<size>_<modelId>_<frame>.jpg", and one spin-frame entry. For example, two size keys
            // and frames 0 to 2 give six attachments and three spin frames.
            autoPack.capturedFrames.filter { it.value }.forEach { (k, _) ->
                umd.sizes.forEach { (ks, _) ->
                    val rfPath = mSaveMgr.getFileFromInt("${ks}_${resultModel.id}_$k.jpg").absolutePath
                    umd.fileAttachments.add(UpFile("spin_frame", rfPath, k))
                }
                // to create spin-frame DTO
                umd.spinFrames.add(UpFile("spin_frame", "", k))
            }

            // add rotation adjust
            if (autoPack.getRotationAdjustJson() != null) {
                // The rotation adjustment is written to a file only when the pack has one, and it
                // is attached under the tag "rotation_jon".
                val rotF = mSaveMgr.saveModelRotation(resultModel.id, autoPack.getRotationAdjustJson())
                umd.fileAttachments.add(UpFile("rotation_jon", rotF))
            }
        }

        // add vin_image
        if (autoPack.vinNumberImagePath.isNotEmpty()) {
            // The VIN image is saved under the model id and attached only when a path was
            // captured.
            val vinF = mSaveMgr.saveModelVin(resultModel.id, autoPack.vinNumberImagePath)
            umd.fileAttachments.add(UpFile("vin_image", vinF))
        }

        // add gallery images
        autoPack.fileAttachments.forEach {
            // Every name gathered by changeName and addToAttachments (photos, PDFs, videos) is
            // resolved to a path and sent under the "gallery" tag.
            val path = mSaveMgr.getFileFromInt(it).absolutePath
            umd.fileAttachments.add(UpFile("gallery", path))
        }

        // save umd again
        mPref.insert(umd)
        // The DTO was just stored a second time, now with sizes and attachments, over the first
        // copy stored before the database writes.
        return umd
    }

    /**
     * Merges the new capture into the old model and builds umd.recapturePost, a map of id-keyed
     * entries where a later put overrides an earlier one. Old entries are put first and new ones
     * last, so on an id clash the new capture wins. If recaptureModel is null, the new model is
     * returned unchanged and nothing is posted.
     */
    private fun updateRecapturedModel(autoPack: AutomotivePack, recaptureModel: ModelPack?, newModel: ModelPack, umd: UploadModelDTO) : ModelPack {
        if (recaptureModel == null) {
            return newModel
        }

        // The flag is copied before the inbound clear. An inbound old model therefore loses its
        // gallery and main frames, and only the new ones reach the merged maps.
        recaptureModel.isOverallExterior = newModel.isOverallExterior
        // remove old gallery data for inbound captures
        removeAllGalleryImagesForInbound(recaptureModel)

        // pre modify
        val newPromotionalContents = HashMap<String, Any?>()
        val newHotspots = HashMap<String, Any?>()
        val newGalleryContents = HashMap<String, Any?>()
        val newConditionReports = HashMap<String, Any?>()
        val newFeatureReports = HashMap<String, Any?>()
        val newMainFrames = HashMap<String, Any?>()
        val newDocuments = HashMap<String, Any?>()

        // promotionalContents, keep old, push new
        recaptureModel.promotionalContents.forEach {
            newPromotionalContents[it.id!!] = it
        }
        newModel.promotionalContents.forEach {
            newPromotionalContents[it.id!!] = it
        }
        // hotspots, keep new, remove old
        recaptureModel.hotspots.forEach {
            // Old hotspots are seeded first so they stay in the post. The default sphere below and
            // the re-saved interior and spin hotspots then replace their entries.
            newHotspots[it.id!!] = it.postValue
        }
        val oldDH = recaptureModel.getDefaultHotspot("sphere")
        val newDH = newModel.getDefaultHotspot("sphere")
        if (newDH != null) {
            // When the new capture brings a sphere default, the old default's entry is posted as
            // null and the new one takes its place.
            if (oldDH != null) newHotspots[oldDH.id!!] = null
            newHotspots[newDH.id!!] = newDH.postValue
            // reset all hotspot to default if not in parent default
        }
        if (newDH != null) {
            // The old interior hotspots that hung off the old default, or all of them when there
            // was no old default, move to the new default. Their position comes from the matching
            // interior pack: angles for a sphere, left/top otherwise.
            recaptureModel.inHotspots.forEach { inner ->
                if ((oldDH != null && inner.parentId == oldDH.id) || oldDH == null) {
                    inner.parentId = newDH.id
                    autoPack.carKindPack!!.interiors.find { it.id == inner.id }?.let { inHotspotPack ->
                        if (newDH.contentType == "sphere") {
                            inner.latitude = inHotspotPack.latitude - autoPack.defaultLatitude + newDH.defaultLatitude
                            inner.longitude = inHotspotPack.longitude - autoPack.defaultLongitude + newDH.defaultLongitude
                        } else {
                            inner.left = inHotspotPack.left
                            inner.top = inHotspotPack.top
                        }
                    }
                }
            }
        }
        // if the new capture has no default hotspot, move its inner hotspots to the old default hotspot
        if (oldDH != null && newDH == null) {
            // The reverse case, where the new capture has no sphere default. The new interior
            // hotspots are put under the old default and positioned the same way.
            newModel.inHotspots.forEach { inner ->
                inner.parentId = oldDH.id
                // reset position

                autoPack.carKindPack!!.interiors.find { it.id == inner.id }?.let { inHotspotPack ->
                    if (oldDH.contentType == "sphere") {
                        inner.latitude = inHotspotPack.latitude - autoPack.defaultLatitude + oldDH.defaultLatitude
                        inner.longitude = inHotspotPack.longitude - autoPack.defaultLongitude + oldDH.defaultLongitude
                    } else {
                        inner.left = inHotspotPack.left
                        inner.top = inHotspotPack.top
                    }
                }
            }
        }
        // Interior hotspots are saved again after re-parenting, so their entries override the raw
        // old values seeded above.
        recaptureModel.inHotspots.forEach {
            it.prepareForSave()
            newHotspots[it.id!!] = it.postValue
        }
        newModel.inHotspots.forEach {
            it.prepareForSave()
            newHotspots[it.id!!] = it.postValue
        }
        // when recapture and capture spin and spin not skipped, modify image360 hotspot
        if (autoPack.hasSpin && !autoPack.capture360SpinSkipped) {
            // image360
            recaptureModel.image360Hotspots.forEach { inner ->
                // spin recapture
                autoPack.carKindPack!!.exteriors.find { it.id == inner.id }?.let { exHotspotPack ->
                    inner.localFrames.clear()
                    // Only when a fresh spin was captured do the old spin hotspots take the
                    // per-frame positions from the matching exterior pack. The frame numbers of
                    // the old model are replaced by the new capture's.
                    inner.localFrames.putAll(exHotspotPack.localFrames)
                }
            }
        }


        // The spin hotspots follow the same rule as the interior ones: old entries first, then
        // new, each prepared before posting.
        recaptureModel.image360Hotspots.forEach {
            it.prepareForSave()
            newHotspots[it.id!!] = it.postValue
        }
        newModel.image360Hotspots.forEach {
            it.prepareForSave()
            newHotspots[it.id!!] = it.postValue
        }
        // gallery, keep old, push new
        recaptureModel.galleryContents.forEach {
            // Gallery items and condition reports are merged by id, with the new capture
            // overriding old entries on clash.
            newGalleryContents[it.id!!] = it.postValues
        }
        newModel.galleryContents.forEach {
            newGalleryContents[it.id!!] = it.postValues
        }
        // conditionReports, keep old, push new
        recaptureModel.conditionReports.forEach { newConditionReports[it.id!!] = it.postValues }
        newModel.conditionReports.forEach {
            newConditionReports[it.id!!] = it.postValues
        }
        // featureReports, keep new old
        recaptureModel.featureReports.forEach {
            // An old feature report survives only if its id is still among the features captured
            // this time.
            if (autoPack.capturedFeatures.contains(it.id)) {
                newFeatureReports[it.id] = it.postValues

            }
        }
        newModel.featureReports.forEach {
            newFeatureReports[it.id] = it.postValues
        }
        // The feature strings are rebuilt from the merged reports, so an old feature that was
        // dropped also disappears from them.
        recaptureModel.safetyFeatures = ""
        recaptureModel.entertainmentFeatures = ""
        recaptureModel.luxuryFeatures = ""
        newFeatureReports.values.forEach {
            val f = it as HashMap<*, *>
            val cate = f["featureType"]?.toString() ?: ""
            val name = f["textContent"]?.toString() ?: ""
            if (cate.contains("safety", true)) {
                // Here the types are "safety", "entertainment" and "comfort", case-insensitive. A
                // report matching none of them is left out of all three strings. The separator is
                // empty for the first name and a comma after that.
                recaptureModel.safetyFeatures += "${recaptureModel.safetyFeatures.isNullOrEmpty()?.let { n -> if (n) "" else ","  }}$name"
            } else if (cate.contains("entertainment", true)) {
                recaptureModel.entertainmentFeatures += "${recaptureModel.entertainmentFeatures.isNullOrEmpty()?.let { n -> if (n) "" else ","  }}$name"
            } else if (cate.contains("comfort", true)) {
                recaptureModel.luxuryFeatures += "${recaptureModel.luxuryFeatures.isNullOrEmpty()?.let { n -> if (n) "" else ","  }}$name"
            }
        }
        // mainFrames, keep old,
        if(newModel.isOverallExterior){
            // With new overall photos, the new main frames replace the old ones completely.
            // Otherwise the old main frames are kept, which are empty when the inbound clear ran.
            newModel.mainFrames.values.forEach { newMainFrames[it.id] = it.postValues }
        }else{
            recaptureModel.mainFrames.values.forEach { newMainFrames[it.id] = it.postValues }
        }

        // documents, keep old, push new
        recaptureModel.documents.values.forEach { newDocuments[it.id] = it }
        // Documents are merged by id, with new documents overriding old ones on clash.
        newModel.documents.values.forEach { newDocuments[it.id] = it }
        // add to json post
        if (!autoPack.capture360SpinSkipped) {
            // Frame-level fields are posted only when a spin was really captured. A skipped spin
            // leaves the old model's frames and type untouched.
            umd.recapturePost["deletedFrames"] = mModelDeletedFrame
            umd.recapturePost["isReversed"] = newModel.isReversed
            umd.recapturePost["capturedLens"] = newModel.capturedLens
            umd.recapturePost["fixedAspectRatio"] = newModel.fixedAspectRatio
            umd.recapturePost["firstFrame"] = newModel.firstFrame
            umd.recapturePost["lastFrame"] = newModel.lastFrame
            umd.recapturePost["frameRate"] = newModel.frameRate
            recaptureModel.type = newModel.type
            recaptureModel.editVersion = 0
            recaptureModel.frameRate = newModel.frameRate
        }
        if (!autoPack.mirrorUndercarriageFilename.isNullOrEmpty()) {
            // The new undercarriage name is posted only when a mirror video was captured.
            umd.recapturePost["undercarriageInputFileName"] = newModel.undercarriageInputFileName
        }
        // These fields come from the new capture on every recapture, while the feature strings
        // come from the merged old model.
        umd.recapturePost["listingUrl"] = newModel.listingUrl
        umd.recapturePost["customFields"] = newModel.customFields
        umd.recapturePost["hardwareModel"] = newModel.hardwareModel
        umd.recapturePost["appVersion"] = newModel.appVersion
        umd.recapturePost["carType"] = newModel.carType
        umd.recapturePost["type"] = newModel.type
        umd.recapturePost["verticalType"] = newModel.verticalType
        umd.recapturePost["isRightHandDrive"] = newModel.isRightHandDrive
        umd.recapturePost["luxuryFeatures"] = recaptureModel.luxuryFeatures
        umd.recapturePost["safetyFeatures"] = recaptureModel.safetyFeatures
        umd.recapturePost["entertainmentFeatures"] = recaptureModel.entertainmentFeatures
        umd.recapturePost["promotionalContents"] = newPromotionalContents
        umd.recapturePost["hotspots"] = newHotspots
        umd.recapturePost["galleryContents"] = newGalleryContents
        umd.recapturePost["conditionReports"] = newConditionReports
        umd.recapturePost["featureReports"] = newFeatureReports
        umd.recapturePost["mainFrames"] = newMainFrames
        umd.recapturePost["documents"] = newDocuments
        umd.recapturePost["permissionState"] = newModel.permissionState

        umd.recapturePost["isOverallExterior"] = (newModel.isOverallExterior || recaptureModel.isOverallExterior)
        // The flag is normally kept if either model had overall photos, but a new spin capture
        // without overall photos clears it. For example, an old overall model recaptured as a
        // plain spin ends up with false.
        if(!autoPack.capture360SpinSkipped && !newModel.isOverallExterior){
            umd.recapturePost["isOverallExterior"] = false
        }

        // This marks the DTO for the recapture flow, whose changes travel in recapturePost.
        umd.isRecapture = true

        val doNotWaitPost = HashMap<String, Any?>()
        // Unlike recapturePost, these fields are written to the record right away. They mark it as
        // not uploaded and store this device's id. The undercarriage full path is emptied when a
        // new mirror video is coming.
        doNotWaitPost["isUploaded"] = false
        doNotWaitPost["unzipVersion"] = -1
        doNotWaitPost["deviceId"] = newModel.deviceId
        if (!autoPack.mirrorUndercarriageFilename.isNullOrEmpty()) {
            doNotWaitPost["undercarriageFullPath"] = ""
        }
        DbInteractor.getInstance().updateModelPost(recaptureModel.id, doNotWaitPost)
        return recaptureModel
    }

    /**
     * Only inbound captures lose their old gallery contents and main frames. Other recaptures keep
     * them for the merge.
     */
    private fun removeAllGalleryImagesForInbound(recaptureModel: ModelPack?) {
        if(recaptureModel!=null   &&  recaptureModel.isInboundCapture()){
            recaptureModel.galleryContents?.clear()
            recaptureModel.mainFrames?.clear()
        }
    }

    private fun verSett(): UserSettingPack {
        // !! makes a missing vertical setting throw a NullPointerException here.
        return mPref.currentVerticalSettings!!
    }

    private fun genSett(): UserSettingPack {
        // !! makes a missing general setting throw a NullPointerException here.
        return mPref.generalUserSettings!!
    }

    //// others
    private fun changeName(old: String?, type: String?, id: String?, isFullPath: Boolean = false) : String {
        // The new name is the current time in milliseconds. It also serves as the notExistFiles
        // key when the move fails, and in that case "" is returned so callers can detect the
        // failure.
        val newName = "${System.currentTimeMillis()}"
        if (old == null) {
            addNotExist(newName, old, "source_is_null", type, id)
            return ""
        }
        // The target is always a .jpg file, whatever the source was.
        val newPath = mSaveMgr.getFile(newName, ".jpg")
        val oldFile = if (isFullPath) {
            File(old)
        } else {
            // Short names are taken with or without ".jpg" and resolved through the save manager.
            // Full paths are used as given.
            File(mSaveMgr.getFile(old.replace(".jpg", ""), ".jpg"))
        }
        if (!oldFile.exists()) {
            addNotExist(newName, old, "source_not_exist", type, id)
            return ""
        }

        val fileDestination = File(newPath)
        // The result of renameTo is not read. Success is judged by whether the target file exists
        // afterwards.
        oldFile.renameTo(fileDestination)
        if (!fileDestination.exists()) {
            addNotExist(newName, old, "destination_not_exist", type, id)
            return ""
        }

        try {
            // After a successful move, the 25 ms pause means the next call reads a later
            // millisecond, so its name differs.
            Thread.sleep(25)
        } catch (e: Exception) {
        }

        // add to upload File List
        val saved = "$newName.jpg"
        // The stored name includes ".jpg", which is the form the attachment and filename fields
        // use.
        addToAttachments(saved)
        return saved
    }

    /**
     * Sleeps for 10 ms. An interruption is caught and ignored, so the pause may end early.
     */
    private fun delay() {
        // short pause between database writes
        try {
            Thread.sleep(10)
        } catch (e: Exception) {
        }
    }

    /**
     * Records why a file could not be used. The source is turned into text, so a null path becomes
     * "null", and a null type or id becomes "unknown". The app version is attached as well.
     */
    private fun addNotExist(pushId: String, old: String?, status: String, type: String?, id: String?) {
        val data = HashMap<String, String>()
        data["src"] = "$old"
        data["srcId"] = id ?: "unknown"
        data["type"] = type ?: "unknown"
        data["status"] = status
        data["ver"] = Utility.getVersion("")
        notExistFiles[pushId] = data
        delay()
    }

    /**
     * Adds a name only once, so repeated calls for the same file leave a single entry.
     */
    private fun addToAttachments(filename: String) {
        // add to upload File List
        if (!autoPack.fileAttachments.contains(filename)) autoPack.fileAttachments.add(filename)
        // delay
        try {
            // Pauses 10 ms after every call, even when the name was already listed. An
            // interruption is ignored.
            Thread.sleep(10)
        } catch (e: Exception) {
        }
    }
}
