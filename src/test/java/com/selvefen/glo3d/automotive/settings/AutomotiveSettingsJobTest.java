/*
 * Robolectric tests of the settings flows, built on helpers from SettingsTestBase: plan,
 * openSettings, db, stored, idle, row and openNext. Each test seeds database nodes and a plan and
 * opens settings, then changes one control. It saves through the action_save menu item, lets
 * queued work run with idle() and reads the value stored under gUserSettings/<uid>. Sub-screen
 * tests click a settings button, take the activity it started with openNext and act on the first
 * RecyclerView row.
 */
package com.selvefen.glo3d.automotive.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.settings.desc.DefaultDescActivity;
import com.selvefen.glo3d.automotive.settings.feature.FeatureSettingActivity;
import com.selvefen.glo3d.automotive.settings.galleryitems.HSTemplateSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The settings screen opened from the home drawer, and the sub-screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class AutomotiveSettingsJobTest extends SettingsTestBase {

    /**
     * Opens settings and asserts which screen the current plan leads to:
     * AutomotiveSettingsActivity exactly when full is true. A wrong plan gate therefore fails
     * here, before any control is touched.
     */
    private Activity openSettings(boolean full) {
        Activity activity = openSettings();
        assertEquals(full, activity instanceof AutomotiveSettingsActivity);
        return activity;
    }

    @Test
    public void settingIsSavedAndReadBackOnReopen() {
        plan(true);
        Activity activity = openSettings(true);
        // USA is the preselected option before any change.
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_usa)).isChecked());
        // Choosing UK is later stored as isRightHandDrive true.
        activity.findViewById(R.id.iv_uk).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Lets the queued save work finish before the stored value is read.
        idle();

        assertEquals(true, stored("gUserSettings/" + uid + "/isRightHandDrive"));
        // A freshly opened screen must read the saved flag back and check rb_uk.
        assertTrue(((RadioButton) openSettings(true).findViewById(R.id.rb_uk)).isChecked());
    }

    @Test
    public void basicSettingIsSavedAndReadBackOnReopen() {
        plan(false);
        Activity activity = openSettings(false);
        // Clicked on the basic-plan screen that openSettings(false) returned.
        activity.findViewById(R.id.iv_condition_no_mapping).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();

        // The no-mapping choice is stored as the string "gallery".
        assertEquals("gallery", stored("gUserSettings/" + uid + "/exConditionType"));
        Activity reopened = openSettings(false);
        assertTrue(((RadioButton) reopened.findViewById(R.id.rb_condition_no_mapping)).isChecked());
    }

    @Test
    public void pickedDefaultDescriptionIsReturned() {
        Map<String, Object> desc = new HashMap<>();
        desc.put("id", "d1");
        desc.put("title", "Certified");
        desc.put("content", "Certified pre-owned, one owner.");
        // The seeded description, under id d1, becomes the picker's only row.
        db("gUserSettings/" + uid + "/defaultDescriptions/d1").setValue(desc);
        plan(true);
        Activity settings = openSettings(true);
        settings.findViewById(R.id.btn_default_desc).performClick();
        Activity descs = openNext(settings, DefaultDescActivity.class);

        // Tapping row 0 must return the description's content, not its title.
        row(descs.findViewById(R.id.recycler), 0).itemView.performClick();

        ShadowActivity shadow = shadowOf(descs);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Certified pre-owned, one owner.", shadow.getResultIntent().getStringExtra("default_desc"));
    }

    @Test
    public void featureSwitchedOffIsSaved() {
        Map<String, Object> feature = new HashMap<>();
        feature.put("id", "sunroof");
        feature.put("textContents", Collections.singletonMap("usa", "Sunroof"));
        Map<String, Object> category = new HashMap<>();
        category.put("id", "comfort");
        category.put("title", "Comfort");
        category.put("featureList", Collections.singletonMap("f0", feature));
        // One category, "comfort", holding one feature, "sunroof", is the only data the feature
        // screen lists.
        db("gAppInit/verticalFeatureReport/cars/comfort").setValue(category);
        plan(true);
        Activity settings = openSettings(true);
        settings.findViewById(R.id.btn_feature_rep).performClick();
        Activity features = openNext(settings, FeatureSettingActivity.class);

        RecyclerView recycler = features.findViewById(R.id.recycler);
        Switch active = row(recycler, 0).itemView.findViewById(R.id.switch_active);
        // Feature rows start switched on.
        assertTrue(active.isChecked());
        // Marked pressed before the click, as a real touch would leave it. The same pattern is
        // used for every row switch in these tests.
        active.setPressed(true);
        active.performClick();
        shadowOf(features).clickMenuItem(R.id.action_save);
        idle();

        // Switching sunroof off stores true at featureReportSetting/sunroof.
        assertEquals(true, stored("gUserSettings/" + uid + "/featureReportSetting/sunroof"));
    }

    @Test
    public void galleryTemplateSwitchedOffIsSaved() {
        Map<String, Object> hotspot = new HashMap<>();
        hotspot.put("id", "ex_front");
        hotspot.put("type", "gallery");
        hotspot.put("order", 1);
        // A single exterior gallery hotspot template, so row 0 is ex_front.
        db("gAppInit/verticalHotspotTemplates/carUS/exteriors/ex_front").setValue(hotspot);
        plan(true);
        Activity settings = openSettings(true);
        settings.findViewById(R.id.btn_exterior_photos).performClick();
        Activity templates = openNext(settings, HSTemplateSettingActivity.class);

        Switch active = row(templates.findViewById(R.id.recycler), 0).itemView.findViewById(R.id.switch_active);
        active.setPressed(true);
        active.performClick();
        shadowOf(templates).clickMenuItem(R.id.action_save);
        idle();

        // Turning the template off is stored as isDisable true under its id.
        assertEquals(true, stored("gUserSettings/" + uid + "/exPhotosSetting/ex_front/isDisable"));
    }

    @Test
    public void autoPlateBlurSwitchedOnIsSaved() {
        plan(true);
        Activity activity = openSettings(true);
        Switch blur = activity.findViewById(R.id.switch_blur_plate_enable);
        // With the full plan, the blur switch starts off; one click turns it on, and the save
        // stores true.
        assertFalse(blur.isChecked());
        blur.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();

        assertEquals(true, stored("gUserSettings/" + uid + "/isAutoBlurPlate"));
    }
}
