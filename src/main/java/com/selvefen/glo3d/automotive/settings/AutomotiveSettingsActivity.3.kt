package com.selvefen.glo3d.automotive.settings

import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.selvefen.glo3d.view.imageview.Image360FrameChangeListener
import com.selvefen.glo3d.view.imageview.ImageView360

class AutomotiveSettingsActivity : ConnectionActivity() {
    private lateinit var img360_model_viewer: ImageView360
    private lateinit var loading_demo_model: ProgressBar
    private lateinit var tv_default_thumb: TextView
    private val mDemoModel= ModelPack()

    private lateinit var sbi_hotspot_default_glo : SeekbarWithIntervals
    private lateinit var sbi_ex_default_glo : SeekbarWithIntervals
    /**
     * Must be assigned before the download finishes, because onFinish reads it.
     */
    lateinit var mNewVerticalSetting: UserSettingPack

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
        {
            onBackPressed()
            return true
        }

        if (item.itemId == R.id.action_save)
        {
            save(false)
            return true
        }

        // Unhandled items are reported as not consumed.
        return false
    }

    private fun initSeekbars() {
        sbi_hotspot_default_glo.setIntervals(AutomotiveSettingsActivityHotspotIntervals())
        sbi_ex_default_glo.setIntervals(AutomotiveSettingsActivityExIntervals())
    }

    private fun loadDemoModel(){
        loading_demo_model.visibility = View.VISIBLE
        // The label stays hidden until the download finishes, so it cannot be clicked before the
        // viewer is initialized.
        tv_default_thumb.visibility = View.GONE

        StorageRef.getInstance().downloadSmallestModel(SaveManager(this), mDemoModel, object : DownloadModelListener {
            override fun onProgress(frameRate: Int, frameNumber: Int, progress: Double, result: Boolean) {
            }

            override fun onFinish(downloadedFileCount: Int) {

                // Set before initialize so the viewer's model carries the saved starting frame.
                mDemoModel.thumbFrameNumber = mNewVerticalSetting.defaultThumbNumber
                loading_demo_model.visibility = View.GONE
                tv_default_thumb.visibility = View.VISIBLE
                img360_model_viewer.initialize(mDemoModel.smallestFileName,mDemoModel)
                img360_model_viewer.showFrameNumber(true)

                // Highlight the label when the shown frame is the saved starting position
                img360_model_viewer.frameChangeListener = Image360FrameChangeListener {

                    if (it == mNewVerticalSetting.defaultThumbNumber){
                        tv_default_thumb.setTextColor(Color.parseColor("#009687"))
                        img360_model_viewer.frameNumberColor = "#009687"
                        tv_default_thumb.text = "Current Starting Position"
                    }else {
                        tv_default_thumb.setTextColor(Color.parseColor("#796eff"))
                        img360_model_viewer.frameNumberColor = "#796eff"
                        tv_default_thumb.text = "Set as Default Starting Position"
                    }
                }

                tv_default_thumb.setOnClickListener{
                    // Changes only the pending setting; nothing is stored until the save menu
                    // action runs.
                    mNewVerticalSetting.defaultThumbNumber = img360_model_viewer.currentFrameNo
                    // The current frame now equals the new default, so calling the listener
                    // switches the label to the highlighted state at once.
                    img360_model_viewer.frameChangeListener.onFrameChange(mNewVerticalSetting.defaultThumbNumber)
                }

                // Runs the listener once by hand so the label gets its colour and text before any
                // frame change. It passes the default frame itself, so the label starts as
                // "Current Starting Position".
                img360_model_viewer.frameChangeListener.onFrameChange(mNewVerticalSetting.defaultThumbNumber)
            }
        })
    }
}
