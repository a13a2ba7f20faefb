package com.selvefen.glo3d.activity.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.scan.rc.CameraHelper

/**
 * Lists the back cameras of the device (Standard, Zoom, Ultra-Wide) and returns the chosen one's
 * type title under selected_camera_title.
 */
class CameraPreviewActivity : ScreenOnActivity() {
    companion object {
        fun startByType(context: AppCompatActivity, type: String?, requestCode: Int) {
            val intent = Intent(context, CameraPreviewActivity::class.java)
            intent.putExtra("camera_type", type)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A device without a standard back camera lists nothing.
        val cameras = try {
            CameraHelper(manager).findCameras(CameraCharacteristics.LENS_FACING_BACK)
        } catch (e: Exception) {
            arrayListOf()
        }

        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
            cameras.map { "${it.cameraType.displayTitle} (${it.focalLength}mm)" })
        val current = cameras.indexOfFirst { it.cameraType.title.equals(intent.getStringExtra("camera_type"), true) }
        if (current >= 0) listView.setItemChecked(current, true)
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("selected_camera_title", cameras[position].cameraType.title))
            finish()
        }
        setContentView(listView)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Camera"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }
}
