/*
 * Lets the user choose a camera's Wi-Fi network from a scan list, store its password and connect
 * to it. On success the activity finishes with RESULT_OK for the launcher. onCreate builds the
 * toolbar and list, reads the camera type, then starts the base permission and GPS flow, and
 * onEverythingReady begins scanning. Scan results come either straight from scanResults or from
 * the scan broadcast, and pass through onWiFiResult into WiFiAdapter. A tap on a network reaches
 * onWiFiSelected, which either asks for a password or calls connectToWiFi. A denied permission
 * finishes without setting a result.
 */
package com.selvefen.glo3d.automotive.pano360

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.IconEditText
import com.selvefen.glo3d.view.IconTextView
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport

class NetworkActivity : BaseNetworkActivity(), WiFiAdapter.IWiFiListener {

    private lateinit var tvState: IconTextView
    private lateinit var btnRefresh: ImageView
    private lateinit var mWifiManager0: WifiManager
    private lateinit var recycler: RecyclerViewEmpSupport
    private lateinit var wiFiAdapter: WiFiAdapter
    /**
     * Holds the camera type's title rather than the enum. That title is the preference key under
     * which the auto-connect SSID is stored.
     */
    private var mCamera360Type = Camera360Type.Theta360.title

    override fun onWiFiAvailable() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onWiFiUnavailable() {
        // The stored password is not cleared here, so picking the same network again connects with
        // that same password.
        DialogHelper.showAlertDialog(this, "Password is incorrect", "Please delete password and try again.", "Got It")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_list)

        mWifiManager0 = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // This must come before checkPermissions, because startScanningWiFi uses the lateinit
        // views and the adapter that initUI assigns.
        prepareToRun()

        checkPermissions()
    }

    private fun prepareToRun() {
        setupToolbar()
        initUI()
        mCamera360Type = intent.getStringExtra("camera_type") ?: Camera360Type.Theta360.title
    }

    // events
    override fun onEverythingReady() {
        startScanningWiFi()
    }

    override fun onPermissionDenied() {
        finish()
    }

    private fun setupToolbar() {
        // Throws if the activity's theme provides no action bar.
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)

        title = "Scan & Connect"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    private fun initUI() {
        tvState = findViewById<View>(R.id.tv_state) as IconTextView
        btnRefresh = findViewById<View>(R.id.btn_refresh) as ImageView

        tvState.setText("Waiting for permission!")

        recycler = findViewById<View>(R.id.recycler) as RecyclerViewEmpSupport
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The activity is the adapter's listener, so taps on a row arrive in onWiFiSelected.
        wiFiAdapter = WiFiAdapter(PrefManager(this), this)
        recycler.setLayoutManager(layoutManager)
        recycler.setItemAnimator(DefaultItemAnimator())
        recycler.setAdapter(wiFiAdapter)
    }

    private fun startScanningWiFi() {
        // Start scanning WiFi
        btnRefresh.setOnClickListener(null)
        wiFiAdapter.clear()
        val isWiFiOn = mWifiManager0.isWifiEnabled
        if (!isWiFiOn) {
            // setWifiEnabled can return false, as on newer Android versions for ordinary apps. In
            // that case only a toast is shown and scanning carries on.
            if (mWifiManager0.setWifiEnabled(true)) {
                Toast.makeText(this, "Wi-Fi turned on.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Please turn on Wi-Fi.", Toast.LENGTH_SHORT).show()
            }
        }
        tvState.setText("Scanning...")
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // The receiver is registered on every scan, so later scan broadcasts keep feeding the
        // list.
        registerReceiver(wifiScanReceiver, intentFilter)

        // No new scan is requested here. The results the system already holds are listed at once,
        // and the receiver picks up later ones.
        val mWiFiLst = mWifiManager0.scanResults
        onWiFiResult(mWiFiLst)
    }


    private fun startScan2() {
        val isWiFiOn = mWifiManager0.isWifiEnabled
        if (!isWiFiOn) {
            mWifiManager0.isWifiEnabled = true
            Toast.makeText(this, "Wi-Fi turned on.", Toast.LENGTH_SHORT).show()
        }
        tvState.setText("Scanning...")
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        registerReceiver(wifiScanReceiver, intentFilter)

        // startScan returns false when the request is rejected, and then the cached results are
        // shown straight away. Otherwise the list waits for the broadcast.
        if (!mWifiManager0.startScan()) {
            val mWiFiLst = mWifiManager0.scanResults
            onWiFiResult(mWiFiLst)
        }
    }

    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getBooleanExtra(
                WifiManager.EXTRA_RESULTS_UPDATED, false
            )
            // The current scanResults are listed whatever the updated flag says.
            val mWiFiLst = mWifiManager0.scanResults
            onWiFiResult(mWiFiLst)
        }
    }

    private fun onWiFiResult(results: List<ScanResult>) {
        // Hidden networks report an empty SSID, so they are dropped along with null ones.
        val lstResults = results.filter { !it.SSID.isNullOrEmpty() }

        tvState!!.text = "Select your camera network."
        wiFiAdapter.addItems(lstResults)

        btnRefresh.setOnClickListener { startScanningWiFi() }
    }

    override fun onWiFiSelected(result: ScanResult) {
        val prefManager = PrefManager(this)
        val ssid = result.SSID
        // The password is looked up by SSID, the same key that setNetworkPassword uses below.
        val pass = prefManager.getNetworkPassword(ssid)

        // A null password throws at the assertion. An empty one opens the password dialog, and any
        // other value connects directly.
        if (pass!!.isEmpty()) {
            val dialog = MaterialDialog.Builder(this)
                .title("Enter Password")
                .customView(R.layout.dialog_password, true)
                .positiveText("Connect")
                .autoDismiss(false)
                .negativeText("Cancel")
                .onPositive { dialog, which ->
                    val v = dialog.customView
                    // Dialog buttons only dismiss explicitly, because autoDismiss is false.
                    val isAutoConnect = (v!!.findViewById<View>(R.id.chk_auto_connect) as CheckBox).isChecked
                    val password = (dialog.customView!!.findViewById<View>(R.id.et_password) as IconEditText).editableText.toString()
                    // A checked box records this SSID as the camera type's auto-connect network.
                    // An unchecked box stores "", which checkToAutoConnect treats as having no
                    // auto-connect network.
                    if (isAutoConnect) prefManager.setValue(mCamera360Type, ssid)
                    else prefManager.setValue(mCamera360Type, "")
                    prefManager.setNetworkPassword(ssid, password)
                    wiFiAdapter.notifyDataSetChanged()
                    // Re-entering with the password saved picks the connect branch. Entering
                    // "abc123" stores it and calls connectToWiFi(ssid, "abc123"), while entering
                    // nothing stores "" and opens the dialog again.
                    onWiFiSelected(result)
                    dialog.dismiss()
                }
                .onNegative { dialog, which -> dialog.dismiss() }
                .build()

            val tvSsid = dialog.customView!!.findViewById<TextView>(R.id.tv_ssis)
            tvSsid.text = result.SSID

            dialog.show()
        } else connectToWiFi(ssid, pass)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws when the receiver was never registered, for example after a
        // denied permission or a refused GPS prompt, so that exception is swallowed.
        try {
            unregisterReceiver(wifiScanReceiver)
        } catch (ex: Exception) {
        }
    }
}
