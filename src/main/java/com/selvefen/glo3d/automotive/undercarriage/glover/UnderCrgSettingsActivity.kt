/*
 * Shows and edits the undercarriage glover settings (camera SSID and password, glover rail
 * duration and glover serial number) stored through PrefManager. onCreate loads the stored
 * settings once into mGloverSettings and fills the four fields from it. getSettings rebuilds a
 * fresh GloverSettings from whatever is in the fields, and both the back handling and save rely on
 * it. Back compares that rebuilt object with the snapshot to decide whether to ask about unsaved
 * changes. save checks the duration, writes the new settings to preferences at once, and after a
 * one-second waiting dialog updates the snapshot and may close the screen.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.IconEditText

class UnderCrgSettingsActivity: ScreenOnActivity() {
    private lateinit var etCameraSsid: IconEditText
    private lateinit var etCameraPass: IconEditText
    private lateinit var etGloverDuration: IconEditText
    private lateinit var etGloverSN: IconEditText

    private lateinit var mPrefManager: PrefManager
    /**
     * Snapshot of the last loaded or saved settings: the baseline onBackPressed compares against,
     * and the source of the paired glover address that getSettings carries over.
     */
    private lateinit var mGloverSettings: GloverSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_crg_settings)

        mPrefManager = PrefManager(this)
        mGloverSettings = mPrefManager.gloverSettings

        setupToolbar()
        initUI()
    }

    private fun setupToolbar() {
        with(supportActionBar!!) {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = "Undercarriage Settings"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    //region --------------- Save
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.action_save) {
            save(true)
            return true
        }
        return false
    }
    //endregion

    private fun initUI() {
        etCameraSsid = findViewById(R.id.et_camera_ssid)
        etCameraPass = findViewById(R.id.et_camera_password)
        etGloverDuration = findViewById(R.id.et_glover_duration)
        etGloverSN = findViewById(R.id.et_glover_serial_number)

        etCameraSsid.setText(mGloverSettings.camera.name)
        etCameraPass.setText(mGloverSettings.camera.pin)
        etGloverDuration.setText(mGloverSettings.railDuration.toString())
        etGloverSN.setText(mGloverSettings.glover.name)


        findViewById<View>(R.id.tv_calc_duration).setOnClickListener {
            // Picking a row only fills the duration field and nothing is stored until save; e.g.
            // the first row (position 0) gives 30 and the last row (position 5) gives 180, both
            // inside the range save accepts.
            val dialog = ListDialog(this,
                "1 Track Rail",
                "2 Track Rails",
                "3 Track Rails",
                "4 Track Rails",
                "5 Track Rails",
                "6 Track Rails"
            )
            // 30 seconds per track rail
            dialog.setListener { _, _, position, _ ->
                etGloverDuration.setText(((position + 1) * 30).toString())
            }
            dialog.show("Choose Number of Glover Track Rails")
        }

    }

    /**
     * Any difference between the field values and the snapshot triggers the prompt; the confirm
     * button saves and closes, the other button calls finish and drops the edits.
     */
    override fun onBackPressed() {
        val settings = getSettings()
        if (settings != mGloverSettings) {
            UnderCrgDialog(this).showMessage(
                "Save",
                "Would you like to leave without saving the changes?",
                "Save",
                "Do Not Save"
            ) {
                if (it == UnderCrgDialog.ActionRequest.Confirm) {
                    // With an out-of-range duration, save returns early, so the screen stays open
                    // with the field error shown.
                    save(true)
                } else {
                    finish()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Reads the fields on every call and does not touch preferences, so calling it has no side
     * effects.
     */
    private fun getSettings(): GloverSettings {
        val settings = GloverSettings()
        settings.railDuration = Utility.parsInt(etGloverDuration.editableText.toString())

        val glovSn =etGloverSN.editableText.toString()
        // The glover keeps the serial number as its name, with an empty pin. The paired MAC is kept
        // while the serial number stays the same.
        val glovMac = if (glovSn == mGloverSettings.glover.name) mGloverSettings.glover.address else null
        settings.glover = RemoteDevice(glovSn, glovMac, "")

        val camName = etCameraSsid.editableText.toString()
        val camPass = etCameraPass.editableText.toString()
        // The camera keeps only its SSID and password; no address is stored for it.
        settings.camera = RemoteDevice(camName, null, camPass)

        return settings
    }

    fun save(close: Boolean) {
        val newSettings = getSettings()
        // Both bounds are inclusive, so 30 and 300 pass while 29 or 301 are rejected and nothing
        // is written.
        if (newSettings.railDuration < 30 || newSettings.railDuration > 300) {
            etGloverDuration.error = "Please enter valid number between 30 and 300 Secs."
            return
        }

        // Preferences are written before the waiting dialog appears, so the one-second delay only
        // affects what the user sees.
        mPrefManager.gloverSettings = newSettings

        val dialog = DialogHelper.showWaitingDialog(this, "Saving", "Please wait...")
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()
            // The snapshot changes only after the delay, so a back press during that second still
            // compares against the old values.
            mGloverSettings = newSettings

            if (close)
                finish()
        }, 1000)
    }

    //region  ---------------------- Launcher
    companion object {
        /**
         * Starts the screen with a plain intent that carries no extras, because it reads
         * everything from PrefManager.
         */
        fun start(context: AppCompatActivity) {
            val intent = Intent(context, UnderCrgSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }
    //endregion
}
