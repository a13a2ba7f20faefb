/*
 * Shows a car silhouette for a condition report in exterior or interior mode, then hands control
 * back to the workflow manager. The companion's start functions check the subscription gate, put
 * the pack as JSON and the mode into the intent, and finish the caller. onCreate reads both back
 * before initUI uses them. The mode picks both the silhouette entry and the next workflow state.
 * The silhouette is mirrored unless the stored car origin is the USA one.
 */
package com.selvefen.glo3d.automotive.exconditionrep

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.automotive.AutomotivePack
import com.selvefen.glo3d.automotive.CarKindPack
import com.selvefen.glo3d.automotive.common.Util
import com.selvefen.glo3d.automotive.workflow.WorkFlowManagerActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.utils.PrefManager

class ExConditionRepActivity : AppCompatActivity() {

    /**
     * Rebuilt from the intent's JSON extra in onCreate, and passed on unchanged to the workflow
     * manager on next or back.
     */
    private lateinit var mAutoPack: AutomotivePack
    /**
     * Either MODE_EX (1) or MODE_IN (2); it stays MODE_EX when the intent carries no mode.
     */
    private var mMode: Int = MODE_EX

    private lateinit var ivSilhouette: ImageView
    private lateinit var btnNext: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // fullscreen
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_condition_rep)

        // Must run before initUI, which dereferences carKindPack on this pack.
        mAutoPack = Util.getPack(
            intent.getStringExtra(KEY_AUTO_PACK),
            AutomotivePack::class.java
        )
        mMode = intent.getIntExtra(KEY_MODE, MODE_EX)
        
        initUI()
    }

    private fun initUI() {
        ivSilhouette = findViewById(R.id.iv_silhouette)
        btnNext = findViewById(R.id.btn_next)

        // The list is indexed by mode minus one, so exterior mode (1) takes entry 0 and interior
        // mode (2) takes entry 1; carKindPack must be non-null here.
        ivSilhouette.setImageBitmap(
            getSilhouette(mAutoPack.carKindPack!!.conditionSilhouettes[mMode - 1])
        )
        // Only the interior silhouette is turned a quarter turn; the exterior one is shown as
        // drawn.
        if (mMode == MODE_IN) ivSilhouette.rotation = 90f

        btnNext.setOnClickListener {
            // Exterior goes on to the interior report and interior goes on to features; finishing
            // afterwards keeps this screen off the back stack.
            WorkFlowManagerActivity.start(
                this,
                if (mMode == MODE_EX) WorkFlowState.InConditionReport else WorkFlowState.Features,
                mAutoPack
            )
            finish()
        }
    }

    // getting the silhouette bitmap
    // reflect for USDM/EUDM
    fun getSilhouette(resId: Int): Bitmap? {
        // A non-positive id yields null, so the image view shows no bitmap.
        if (resId <= 0) {
            return null
        } else {
            var drawable: Drawable = ContextCompat.getDrawable(this, resId) ?: return null

            val bm: Bitmap
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The bitmap takes the drawable's intrinsic size, so a 300 by 150 drawable gives a
                // 300 by 150 bitmap.
                bm = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
            } else {
                // pre LOLLIPOP
                drawable = DrawableCompat.wrap(drawable).mutate()
                bm = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
            }
            val canvas = Canvas(bm)
            // Bounds match the canvas so the drawable fills the bitmap exactly.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            // check USDM/EUDM
            val bm2: Bitmap
            // Any origin other than CarKindPack.ORIGIN_USA gets a mirrored copy instead of the
            // drawn bitmap.
            if (bm == null || PrefManager(this).carTypeOrigin == CarKindPack.ORIGIN_USA) {
                bm2 = bm
            } else {
                val flipHorizontalMatrix = Matrix()
                // A negative x scale mirrors left to right, so a 300 wide image stays 300 wide but
                // reversed; createBitmap applies it with filtering.
                flipHorizontalMatrix.preScale(-1.0f, 1.0f)
                bm2 = Bitmap.createBitmap(
                    bm, 0, 0, bm.width, bm.height,
                    flipHorizontalMatrix, true
                )
            }

            return bm2
        }
    }

    override fun onBackPressed() {
        // Back reopens the report of the current mode, exterior for exterior and interior for
        // interior.
        WorkFlowManagerActivity.start(
            this,
            if (mMode == MODE_EX) WorkFlowState.ExConditionReport else WorkFlowState.InConditionReport,
            mAutoPack
        )
        finish()
    }

    companion object {
        private const val KEY_AUTO_PACK = "automotive_pack"
        private const val KEY_MODE = "mode"

        var MODE_EX = 1
            private set
        var MODE_IN = 2
            private set

        fun startEx(context: AppCompatActivity, automotivePack: AutomotivePack) {
            // When the subscription check fails, nothing is started and the caller stays open.
            if (!SubscriptionWarningHlp(context).isValidToRegisterConditionReport(true)) return

            val intent = Intent(context, ExConditionRepActivity::class.java)
            // The pack travels as a JSON string and is rebuilt in onCreate with Util.getPack.
            intent.putExtra(KEY_AUTO_PACK, Util.toJson(automotivePack))
            intent.putExtra(KEY_MODE, MODE_EX)
            context.startActivity(intent)
            // The caller is finished, so going back depends on onBackPressed restarting the
            // workflow manager.
            context.finish()
        }

        /**
         * Same as startEx except that the intent carries MODE_IN.
         */
        fun startIn(context: AppCompatActivity, automotivePack: AutomotivePack) {
            if (!SubscriptionWarningHlp(context).isValidToRegisterConditionReport(true)) return

            val intent = Intent(context, ExConditionRepActivity::class.java)
            intent.putExtra(KEY_AUTO_PACK, Util.toJson(automotivePack))
            intent.putExtra(KEY_MODE, MODE_IN)
            context.startActivity(intent)
            context.finish()
        }
    }
}
