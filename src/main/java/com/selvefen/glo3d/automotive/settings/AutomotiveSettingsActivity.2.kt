package com.selvefen.glo3d.automotive.settings

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.selvefen.glo3d.view.imageview.ImageView360

/**
 * Settings screen for the automotive options. Every view field below is lateinit and is bound in
 * setupUI. Reading one before that call throws UninitializedPropertyAccessException rather than
 * giving null, so any code that touches these views must run after setupUI.
 */
class AutomotiveSettingsActivity : ConnectionActivity() {
    private lateinit var btn_upload_size: LinearLayout
    private lateinit var tv_default_language: TextView
    private lateinit var tv_default_fixed_aspect_ratio: TextView
    private lateinit var tv_default_privacy_status: TextView
    private lateinit var tv_upload_size_hint: TextView
    private lateinit var tv_upload_size: TextView
    private lateinit var rb_theme_text_white: RadioButton
    private lateinit var rb_theme_text_black: RadioButton
    private lateinit var rb_uk: RadioButton
    private lateinit var rb_usa: RadioButton
    private lateinit var rb_capture_type_select: RadioButton
    private lateinit var rb_turntable: RadioButton
    private lateinit var rb_walkaround: RadioButton
    private lateinit var tv_default_thumb: TextView
    private lateinit var cv_background: CardView
    private lateinit var loading_demo_model: ProgressBar
    private lateinit var btn_hotspot_default_icon: LinearLayout
    /**
     * Unlike most fields here, this one and cv_hotspot_default_color are not private, so other
     * classes can read or replace them. Within this class they are assigned only in setupUI, and
     * they stay unset until it has run.
     */
    lateinit var tv_hotspot_default_icon: TextView
    lateinit var cv_hotspot_default_color: CardView
    private lateinit var btn_hotspot_default_color: LinearLayout
    private lateinit var btn_banner_images: LinearLayout
    private lateinit var img360_model_viewer: ImageView360
    /**
     * Both seek bar fields are typed SeekbarWithIntervals, so both layout ids must name views of
     * that class.
     */
    private lateinit var sbi_hotspot_default_glo: SeekbarWithIntervals
    private lateinit var sbi_ex_default_glo: SeekbarWithIntervals
    /**
     * Not private, so it can be reached from outside this activity. It is assigned here only in
     * setupUI.
     */
    lateinit var cv_theme_color: CardView
    private lateinit var btn_theme_color: LinearLayout
    private lateinit var btn_virtual_turntable: LinearLayout
    private lateinit var tv_theme_preview: TextView
    private lateinit var switch_in_capture_enable: Switch
    private lateinit var btn_default_desc: LinearLayout
    private lateinit var btn_feature_rep: LinearLayout
    private lateinit var btn_car_specs: LinearLayout
    private lateinit var btn_interior_photos: LinearLayout
    private lateinit var btn_panorama_photos: LinearLayout
    private lateinit var btn_exterior_photos: LinearLayout
    private lateinit var btn_promotional_photos: LinearLayout
    private lateinit var switch_two_step_auth_enable: Switch
    private lateinit var switch_scan_documents: Switch
    private lateinit var switch_car_specs_enable: Switch
    private lateinit var switch_feature_report_enable: Switch
    private lateinit var switch_vin_correction_enable: Switch
    private lateinit var btn_condition_default_color: LinearLayout
    private lateinit var btn_condition_default_icon: LinearLayout
    private lateinit var switch_blur_plate_enable: Switch
    private lateinit var rb_in_2d: RadioButton
    private lateinit var rb_in_panoramic: RadioButton
    private lateinit var iv_in_2d: ImageView
    private lateinit var iv_in_panoramic: ImageView
    private lateinit var rb_condition_360spin: RadioButton
    private lateinit var rb_condition_2d: RadioButton
    private lateinit var rb_condition_no_mapping: RadioButton
    private lateinit var iv_condition_360spin: ImageView
    private lateinit var iv_condition_2d: ImageView
    private lateinit var iv_condition_no_mapping: ImageView
    private lateinit var switch_in_condition_report_enable: Switch
    private lateinit var switch_ex_condition_report_enable: Switch
    private lateinit var switch_exterior_photos_enable: Switch
    private lateinit var switch_interior_photos_enable: Switch
    private lateinit var switch_panorama_photos_enable: Switch
    private lateinit var switch_color_correction_enable: Switch
    /**
     * This field and tv_default_damage_icon are public, like the hotspot icon and color views. The
     * same rule applies: they are unset until setupUI has run, and outside code that reaches them
     * earlier gets an exception.
     */
    lateinit var cv_default_damage_color: CardView
    lateinit var tv_default_damage_icon: TextView
    private lateinit var scroll_view: ScrollView
    private lateinit var switch_promotional_enable: Switch
    private lateinit var tv_360exterior_camera_type: TextView
    private lateinit var switch_advance_vin_decipher: Switch
    private lateinit var switch_hdr_enable: Switch
    private lateinit var btn_language: LinearLayout
    private lateinit var btn_360exterior_camera_type: LinearLayout
    private lateinit var iv_us: ImageView
    private lateinit var iv_uk: ImageView
    private lateinit var iv_capture_type_select: ImageView
    private lateinit var iv_turntable: ImageView
    private lateinit var iv_walkaround: ImageView
    private lateinit var tv_hdr: TextView
    private lateinit var btn_default_fixed_aspect_ratio: LinearLayout
    private lateinit var btn_default_privacy_status: LinearLayout
    private lateinit var cv_interior_hotspot_view: CardView
    private lateinit var iv_in_panoramic_info: ImageView

    /**
     * Binds each field to its view in the current content view. It must run after setContentView,
     * because findViewById searches only the view hierarchy already set on the window, so an
     * earlier call finds no views. Each findViewById call takes its type argument from the field
     * it is assigned to. Every id must therefore name a view of that class or a subclass, or the
     * assignment fails with a ClassCastException.
     */
    private fun setupUI() {
        sbi_hotspot_default_glo = findViewById(R.id.sbi_hotspot_default_glo)
        sbi_ex_default_glo = findViewById(R.id.sbi_ex_default_glo)
        tv_default_thumb = findViewById(R.id.tv_default_thumb)
        loading_demo_model = findViewById(R.id.loading_demo_model)
        // The view with this id must be an ImageView360 itself, not a plain ImageView, because the
        // field type fixes the cast.
        img360_model_viewer = findViewById(R.id.img360_model_viewer)
        tv_default_language = findViewById(R.id.tv_default_language)
        rb_uk = findViewById(R.id.rb_uk)
        rb_usa = findViewById(R.id.rb_usa)
        rb_capture_type_select = findViewById(R.id.rb_capture_type_select)
        rb_turntable = findViewById(R.id.rb_turntable)
        rb_walkaround = findViewById(R.id.rb_walkaround)
        tv_default_fixed_aspect_ratio = findViewById(R.id.tv_default_fixed_aspect_ratio)
        tv_upload_size = findViewById(R.id.tv_upload_size)
        tv_default_privacy_status = findViewById(R.id.tv_default_privacy_status)
        rb_theme_text_white = findViewById(R.id.rb_theme_text_white)
        rb_theme_text_black = findViewById(R.id.rb_theme_text_black)
        cv_theme_color = findViewById(R.id.cv_theme_color)
        tv_hotspot_default_icon = findViewById(R.id.tv_hotspot_default_icon)
        cv_hotspot_default_color = findViewById(R.id.cv_hotspot_default_color)
        switch_blur_plate_enable = findViewById(R.id.switch_blur_plate_enable)
        switch_in_capture_enable = findViewById(R.id.switch_in_capture_enable)
        rb_in_2d = findViewById(R.id.rb_in_2d)
        rb_in_panoramic = findViewById(R.id.rb_in_panoramic)
        rb_in_2d = findViewById(R.id.rb_in_2d)
        rb_in_panoramic = findViewById(R.id.rb_in_panoramic)
        iv_in_2d = findViewById(R.id.iv_in_2d)
        iv_in_panoramic = findViewById(R.id.iv_in_panoramic)
        switch_two_step_auth_enable = findViewById(R.id.switch_two_step_auth_enable)
        switch_scan_documents = findViewById(R.id.switch_scan_documents)
        switch_car_specs_enable = findViewById(R.id.switch_car_specs_enable)
        switch_feature_report_enable = findViewById(R.id.switch_feature_report_enable)
        switch_vin_correction_enable = findViewById(R.id.switch_vin_correction_enable)
        rb_condition_360spin = findViewById(R.id.rb_condition_360spin)
        rb_condition_2d = findViewById(R.id.rb_condition_2d)
        rb_condition_no_mapping = findViewById(R.id.rb_condition_no_mapping)
        iv_condition_360spin = findViewById(R.id.iv_condition_360spin)
        iv_condition_2d = findViewById(R.id.iv_condition_2d)
        iv_condition_no_mapping = findViewById(R.id.iv_condition_no_mapping)
        switch_in_condition_report_enable = findViewById(R.id.switch_in_condition_report_enable)
        switch_ex_condition_report_enable = findViewById(R.id.switch_ex_condition_report_enable)
        rb_condition_360spin = findViewById(R.id.rb_condition_360spin)
        rb_condition_2d = findViewById(R.id.rb_condition_2d)
        rb_condition_no_mapping = findViewById(R.id.rb_condition_no_mapping)
        iv_condition_360spin = findViewById(R.id.iv_condition_360spin)
        iv_condition_2d = findViewById(R.id.iv_condition_2d)
        iv_condition_no_mapping = findViewById(R.id.iv_condition_no_mapping)
        switch_in_condition_report_enable = findViewById(R.id.switch_in_condition_report_enable)
        switch_ex_condition_report_enable = findViewById(R.id.switch_ex_condition_report_enable)
        switch_exterior_photos_enable = findViewById(R.id.switch_exterior_photos_enable)
        switch_interior_photos_enable = findViewById(R.id.switch_interior_photos_enable)
        switch_panorama_photos_enable = findViewById(R.id.switch_panorama_photos_enable)
        switch_color_correction_enable = findViewById(R.id.switch_color_correction_enable)
        tv_default_damage_icon = findViewById(R.id.tv_default_damage_icon)
        cv_default_damage_color = findViewById(R.id.cv_default_damage_color)
        scroll_view = findViewById(R.id.scroll_view)
        switch_promotional_enable = findViewById(R.id.switch_promotional_enable)
        switch_advance_vin_decipher = findViewById(R.id.switch_advance_vin_decipher)
        tv_360exterior_camera_type = findViewById(R.id.tv_360exterior_camera_type)
        tv_hdr = findViewById(R.id.tv_hdr)
        switch_hdr_enable = findViewById(R.id.switch_hdr_enable)
        btn_language = findViewById(R.id.btn_language)
        iv_us = findViewById(R.id.iv_us)
        iv_uk = findViewById(R.id.iv_uk)
        iv_capture_type_select = findViewById(R.id.iv_capture_type_select)
        iv_turntable = findViewById(R.id.iv_turntable)
        iv_walkaround = findViewById(R.id.iv_walkaround)
        tv_upload_size_hint = findViewById(R.id.tv_upload_size_hint)
        btn_default_fixed_aspect_ratio = findViewById(R.id.btn_default_fixed_aspect_ratio)
        btn_360exterior_camera_type = findViewById(R.id.btn_360exterior_camera_type)
        btn_upload_size = findViewById(R.id.btn_upload_size)
        btn_upload_size = findViewById(R.id.btn_upload_size)
        btn_default_privacy_status = findViewById(R.id.btn_default_privacy_status)
        btn_theme_color = findViewById(R.id.btn_theme_color)
        btn_hotspot_default_icon = findViewById(R.id.btn_hotspot_default_icon)
        btn_hotspot_default_color = findViewById(R.id.btn_hotspot_default_color)
        btn_banner_images = findViewById(R.id.btn_banner_images)
        btn_virtual_turntable = findViewById(R.id.btn_virtual_turntable)
        iv_in_panoramic_info = findViewById(R.id.iv_in_panoramic_info)
        tv_theme_preview = findViewById(R.id.tv_theme_preview)
        btn_feature_rep = findViewById(R.id.btn_feature_rep)
        btn_default_desc = findViewById(R.id.btn_default_desc)
        btn_car_specs = findViewById(R.id.btn_car_specs)
        btn_condition_default_color = findViewById(R.id.btn_condition_default_color)
        btn_condition_default_icon = findViewById(R.id.btn_condition_default_icon)
        btn_promotional_photos = findViewById(R.id.btn_promotional_photos)
        btn_interior_photos = findViewById(R.id.btn_interior_photos)
        btn_panorama_photos = findViewById(R.id.btn_panorama_photos)
        btn_exterior_photos = findViewById(R.id.btn_exterior_photos)
        cv_interior_hotspot_view = findViewById(R.id.cv_interior_hotspot_view)
        cv_background = findViewById(R.id.cv_background)
    }
}
