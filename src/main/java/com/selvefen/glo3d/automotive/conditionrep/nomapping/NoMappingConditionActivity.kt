package com.selvefen.glo3d.automotive.conditionrep.nomapping

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.GalleryPack
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager

/**
 * The place to capture the list of condition reports without mapping.
 */
class NoMappingConditionActivity : ScreenOnActivity() {

    //#region Fields
    private lateinit var mAutoPack: AutomotivePack
    private lateinit var mPrefMgr: PrefManager
    private lateinit var mSaveMgr: SaveManager
    private val CON_MAX = 25
    private var mCurrentInx: Int = 0

    companion object {
        /**
         * A convenience static caller of [NoMappingConditionActivity].
         *
         * @param context
         *      The caller, a context (activity) which can be used as context.
         * @param automotivePack
         *      The main object for this flow.
         */
        fun start(
            context: AppCompatActivity,
            automotivePack : AutomotivePack
        ) {
            val intent = Intent(context, NoMappingConditionActivity::class.java)
            // The pack travels as JSON, so the started activity works on its own parsed copy.
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))

            context.startActivity(intent)
        }
    }
    //#endregion

    //#region Activity API
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Window features must be requested before setContentView.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        //
        setContentView(R.layout.activity_hotspot_attachment)

        //
        val jsonStr : String? = savedInstanceState?.getString("automotive_pack")
            ?: intent.getStringExtra("automotive_pack")
        // The pack is parsed from the saved state on recreation, otherwise from the extra.
        mAutoPack = JsonUtil.getPack(jsonStr, AutomotivePack::class.java)

        //
        mPrefMgr = PrefManager(this)
        mSaveMgr = SaveManager(this)

        // After recreation the fragment manager restores the fragment, so adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container,
                         NomappingConditionFrag.newInstance(mPrefMgr, mAutoPack.aspectRatio))
                .commit()
        }

        //Get rid of 'unused' condition reports on start-up
        for (i in conditions().size until CON_MAX) {
            // Slots from the saved count up to CON_MAX - 1 hold no saved condition. With 3 saved,
            // files 3 through 24 are removed.
            val file = mSaveMgr.getFileFromInt(getConFilename(i))
            file.delete()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("automotive_pack", JsonUtil.toJson(mAutoPack))
    }
    //#endregion

    //#region Methods
    /**
     * The condition reports without mapping held by the automotive pack.
     */
    fun conditions() = mAutoPack.conditionReportNoMapping


    /**
     * Get current condition from most-recent session, or get current new
     * condition.
     */
    fun getCurrentCon() : GalleryPack {
        // A slot past the list gets a fresh pack that joins the list only when saved.
        if (conditions().size > mCurrentInx) {
            return conditions()[mCurrentInx]!!
        }
        else {
            //Just return a fresh condition pack
            val pack = GalleryPack()
            pack.contentType = "image"
            pack.category = "condition"
            return pack
        }
    }


    //Indicate where's current condition content
    fun getCurrentConFilePath() : String {
        val file = mSaveMgr.getFileFromInt(getConFilename(mCurrentInx))
        return file.absolutePath
    }


    /**
     * Depending on index, conditional image name can be changed.
     */
    fun getConFilename(index : Int) : String {
        return "tmp_no_mapping_con_$index.jpg"
    }


    //Cannot have previous if the *current* index is the first item available in the list
    fun hasPrev() : Boolean {
        if (mCurrentInx > 0) return true
        else return false
    }


    //No next once the index reaches CON_MAX or the current condition is not saved in the list yet
    fun hasNext() : Boolean {
        // The index can move at most one past the last saved item. With 3 saved and the index at
        // 3, this is false until that slot is saved.
        if (mCurrentInx < CON_MAX && conditions().size > mCurrentInx) return true
        else return false
    }


    /**
     * If list index is CON_MAX - 1, we are done a.k.a. we reached the
     * maximum picture taken.
     * @see [CON_MAX]
     */
    fun isDone() : Boolean {
        // With CON_MAX at 25, this is true at index 24.
        return mCurrentInx == CON_MAX - 1
    }


    //Get previous in the list to current
    fun prevCon() : GalleryPack {
        if (hasPrev()) {
            mCurrentInx -= 1
        }
        return getCurrentCon()
    }


    //Get next in the list to current
    fun nextCon() : GalleryPack {
        if (hasNext()) {
            mCurrentInx += 1
        }
        return getCurrentCon()
    }


    fun save(title : String) {
        val pack = getCurrentCon()
        // The filename depends only on the index, so a slot's image always lives at the same path.
        pack.filename    = getConFilename(mCurrentInx)
        pack.textContent = title

        //Update or append
        if (conditions().size > mCurrentInx) {
            conditions()[mCurrentInx] = pack
        }
        else {
            conditions().add(pack)
        }
    }


    fun done() {
        val workFlowMgr = WorkFlowUtils(this, mAutoPack.verticalType)
        workFlowMgr.startNextStep(mAutoPack, WorkFlowState.ConditionReport)

        finish()
    }


    /**
     * When user deleted a condition content.
     *
     * @param pos
     *      The index of the condition in the list of conditions.
     */
    fun delete(pos : Int) {
        val file = mSaveMgr.getFileFromInt(getConFilename(pos))
        file.delete()

        //Re-number the remaining files so they match their positions in the list
        conditions().removeAt(pos)
        // Files are renamed to match their new positions. With three items and pos 1 removed, the
        // file for the old third item ("tmp_no_mapping_con_2.jpg") becomes
        // "tmp_no_mapping_con_1.jpg", and its filename field is updated to match.
        for ((i, pack) in conditions().withIndex()) {
            val to   = mSaveMgr.getFileFromInt(getConFilename(i))
            val from = mSaveMgr.getFileFromInt(pack.filename)
            from.renameTo(to)
            conditions()[i].filename = getConFilename(i)
        }

        //Keep the current index within the list, allowing the slot right after the last item.
        mCurrentInx = mCurrentInx.coerceAtMost(conditions().size)
    }


    override fun onBackPressed() {
        val workFlowMgr = WorkFlowUtils(this, mAutoPack.verticalType)
        workFlowMgr.cancelStep(mAutoPack, WorkFlowState.ConditionReport)

        super.onBackPressed()
    }

    //#endregion
}
