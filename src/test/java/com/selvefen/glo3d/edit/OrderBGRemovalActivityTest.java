/*
 * The test starts the order form for a result, with request code 1006, from a bare editor
 * activity. It builds the form from the intent recorded as started for a result, types an
 * instruction, confirms, runs the main looper forward and presses the dialog's positive button. It
 * then checks that the form finished with RESULT_OK and returned the order as JSON in the
 * "professional_bg_removal" extra.
 */
package com.selvefen.glo3d.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.edit.OrderBGRemovalActivity;
import com.selvefen.glo3d.datapack.ProfessionalBGRemoval;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.viewer.Dialogs;
import com.selvefen.glo3d.viewer.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The professional background removal order form hands the order back to the editor that asked for it. */
@RunWith(RobolectricTestRunner.class)
public class OrderBGRemovalActivityTest {

    @Test
    public void confirmedOrderIsHandedBackWithItsInstruction() {
        // The form needs a signed-in user, even though the test never uses the uid.
        Models.signIn();
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        OrderBGRemovalActivity.Companion.start(editor, 1006, Models.model("o1", 4), false);
        // getNextStartedActivityForResult() gives the intent together with its request code; only
        // the intent is needed to build the form.
        OrderBGRemovalActivity activity = Robolectric.buildActivity(OrderBGRemovalActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();

        ((EditText) activity.findViewById(R.id.et_instruction)).setText("Keep the shadow");
        activity.findViewById(R.id.btn_confirm_order).performClick();
        // Runs main-thread tasks posted up to 1.5 s ahead, so work that the confirm tap scheduled
        // has happened before the dialog is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Dialogs.press(DialogAction.POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result extra is a JSON string, which JsonUtil turns back into a
        // ProfessionalBGRemoval.
        ProfessionalBGRemoval order = JsonUtil.Companion.getPack(
                shadowOf(activity).getResultIntent().getStringExtra("professional_bg_removal"), ProfessionalBGRemoval.class);
        assertEquals("Keep the shadow", order.getInstruction());
        // The order carries a timestamp set to a positive value, beside the instruction that was
        // typed.
        assertTrue(order.getTimestamp() > 0);
    }
}
