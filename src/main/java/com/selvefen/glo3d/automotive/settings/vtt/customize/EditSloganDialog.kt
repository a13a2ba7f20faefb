/*
 * Lets the user edit a SloganProp in a dialog with a live preview. Edits first go to working state
 * (the text field, tmpColor, fontName and the two checkboxes) and are copied into the shared
 * sloganProp only when save is pressed, after which mListener is told; cancel just closes the
 * dialog. Every font choice and bold or italic toggle goes back through setupFont, so the preview
 * typeface always reflects both the font and the style. The constructor must inflate the layout
 * before setup runs, because setup looks up every view.
 */
package com.selvefen.glo3d.automotive.settings.vtt.customize

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.view.IconEditText

class EditSloganDialog(val activity: AppCompatActivity, val sloganProp: SloganProp) : Dialog(activity, R.style.InOutAnimationTheme) {

    /**
     * Only read when save is clicked, so a caller can set it after construction. If it is null,
     * save still updates sloganProp but no one is notified.
     */
    var mListener: IEditSloganListener? = null
    /**
     * Stays Arial only until setup calls setupFont with sloganProp.fontName.
     */
    private var fontName = SloganFont.Arial
    /**
     * Holds the pending colour. It is also handed to ColorPickerDialog, and getIconColor turns it
     * into the int used by the preview and the swatch.
     */
    private val tmpColor: HotspotPack = HotspotPack()

    private lateinit var containerBg: FrameLayout

    private lateinit var ivBg: ImageView
    private lateinit var tvSlogan: TextView
    private lateinit var etSlogan: IconEditText
    private lateinit var cvFontColor: CardView
    private lateinit var chkBold: CheckBox
    private lateinit var chkItalic: CheckBox

    private lateinit var rbArial: RadioButton
    private lateinit var rbEras: RadioButton
    private lateinit var rbColonna: RadioButton
    private lateinit var rbConstantia: RadioButton
    private lateinit var rbCooper: RadioButton
    private lateinit var rbFreestyle: RadioButton
    private lateinit var rbMonotype: RadioButton

    init {
        setContentView(R.layout.dialog_edit_slogan)
        window?.apply {
            setBackgroundDrawableResource(R.color.transparent)
        }

        setup()
    }

    private fun setup() {
        // This runs only on click, after setup has filled in all the lateinit views. It changes
        // the passed sloganProp in place.
        findViewById<View>(R.id.btn_save).setOnClickListener {
            sloganProp.content = etSlogan.editableText.toString()
            sloganProp.fontColor = tmpColor.color
            sloganProp.isItalic = chkItalic.isChecked
            sloganProp.isBold = chkBold.isChecked
            sloganProp.fontName = fontName

            mListener?.onSloganPropChanged(sloganProp)
            dismiss()
        }

        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        containerBg = findViewById(R.id.container_bg)
        ivBg = findViewById(R.id.iv_bg)
        tvSlogan = findViewById(R.id.tv_slogan)
        etSlogan = findViewById(R.id.et_slogan)
        cvFontColor = findViewById(R.id.cv_font_color)
        chkBold = findViewById(R.id.chk_bold)
        chkItalic = findViewById(R.id.chk_italic)
        rbArial = findViewById(R.id.rb_arial)
        rbEras = findViewById(R.id.rb_eras)
        rbColonna = findViewById(R.id.rb_colonna)
        rbConstantia = findViewById(R.id.rb_constantia)
        rbCooper = findViewById(R.id.rb_cooper)
        rbFreestyle = findViewById(R.id.rb_freestyle)
        rbMonotype = findViewById(R.id.rb_monotype)

        // The preview shows the cropped background behind the slogan text.
        ivBg.setImageBitmap(sloganProp.cropped)

        tvSlogan.text = sloganProp.content
        etSlogan.setText(sloganProp.content)
        // The checkboxes are set before setupFont below, which reads them for the first typeface.
        // Their listeners are attached later, so these assignments do not trigger setupFont early.
        chkBold.isChecked = sloganProp.isBold
        chkItalic.isChecked = sloganProp.isItalic

        setupColor(sloganProp.fontColor)
        setupFont(sloganProp.fontName)

        // Only mirrors the typed text into the preview; sloganProp.content does not change until
        // save.
        etSlogan.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                tvSlogan.text = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<View>(R.id.btn_font_color).setOnClickListener {
            val dlg = ColorPickerDialog(activity as Activity, tmpColor)
            dlg.setListener(object : ColorPickerDialog.IColorPickerListener {
                override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
                    // Drops argb[0] and joins the other three entries with commas, so [255, 10,
                    // 20, 30] becomes "10,20,30".
                    setupColor("${argb[1]},${argb[2]},${argb[3]}")
                }
            })
            dlg.show()
        }

        // A style change keeps the current font, but the typeface has to be rebuilt because it
        // combines font and style.
        val listenerStyle = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            setupFont(fontName)
        }
        chkBold.setOnCheckedChangeListener(listenerStyle)
        chkItalic.setOnCheckedChangeListener(listenerStyle)

        // setupFont checks the matching radio button, which can call back into this listener with
        // the same font. Checking a button that is already checked does not fire again, so this
        // ends after one extra round.
        findViewById<RadioGroup>(R.id.rg_fonts).setOnCheckedChangeListener { group, checkedId ->
            val font = when (checkedId) {
                R.id.rb_arial -> SloganFont.Arial
                R.id.rb_colonna -> SloganFont.Colonna
                R.id.rb_constantia -> SloganFont.Constantia
                R.id.rb_cooper -> SloganFont.Cooper
                R.id.rb_eras -> SloganFont.Eras
                R.id.rb_freestyle -> SloganFont.Freestyle
                R.id.rb_monotype -> SloganFont.Monotype
                else -> {
                    // An unmatched id, such as -1 when the group is cleared, keeps the current
                    // font.
                    fontName
                }
            }
            setupFont(font)
        }
    }

    fun setupColor(color: String?) {
        // The colour is stored as a string and read back as an int through getIconColor.
        tmpColor.color = color
        tvSlogan.setTextColor(tmpColor.getIconColor())
        cvFontColor.setCardBackgroundColor(tmpColor.getIconColor())
    }

    private fun setupFont(font: SloganFont) {
        // Set first so that a later save or style toggle uses this font.
        fontName = font

        when (font) {
            SloganFont.Arial -> {
                rbArial.isChecked = true
            }
            SloganFont.Eras -> {
                rbEras.isChecked = true
            }
            SloganFont.Colonna -> {
                rbColonna.isChecked = true
            }
            SloganFont.Constantia -> {
                rbConstantia.isChecked = true
            }
            SloganFont.Cooper -> {
                rbCooper.isChecked = true
            }
            SloganFont.Freestyle -> {
                rbFreestyle.isChecked = true
            }
            SloganFont.Monotype -> {
                rbMonotype.isChecked = true
            }
        }

        // Loaded from the app assets on every call; fontPath must point to an existing asset.
        val tf = Typeface.createFromAsset(activity.assets, font.fontPath)

        tvSlogan.apply {
            when {
                // Both-checked is tested first, because either single-style branch would otherwise
                // match it.
                chkBold.isChecked && chkItalic.isChecked ->
                    setTypeface(tf, Typeface.BOLD_ITALIC)
                chkBold.isChecked ->
                    setTypeface(tf, Typeface.BOLD)
                chkItalic.isChecked ->
                    setTypeface(tf, Typeface.ITALIC)
                else ->
                    setTypeface(tf, Typeface.NORMAL)
            }
        }
    }

    interface IEditSloganListener {
        fun onSloganPropChanged(sloganProp: SloganProp)
    }
}
