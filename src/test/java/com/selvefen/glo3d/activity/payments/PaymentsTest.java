/*
 * Drives the plan and payment screens under Robolectric with Firebase test data. Each test signs
 * in a fresh user through TestUser and writes the records a screen reads. It then builds the
 * activity, lets queued work run with TestUser.idle, and checks the views and the intents the
 * screen starts. Pricing and plugin records go to a second FirebaseDatabase instance opened for a
 * separate init URL, while per-user records go through TestUser.db(). Payment pages are not
 * loaded: the tests check the started view intent's action and query text, then deliver the return
 * link back to the screen as a new intent.
 */
package com.selvefen.glo3d.activity.payments;

import static com.selvefen.glo3d.activity.TestUser.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.activity.freecredits.FreeCreditsActivity;
import com.selvefen.glo3d.activity.newfeatures.NewFeatureActivity;
import com.selvefen.glo3d.activity.plugins.PluginsActivity;
import com.selvefen.glo3d.datapack.NewFeature;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Plans and payments: pricing, my account, pay-as-you-go (credit definitions, buying, history), free credits, plugins, new features. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * Builds one plan record as the pricing screen reads it. Monthly and annual prices get the
     * same string, and order sets the row, so "free" with order 1 sits at position 0 and "pro"
     * with order 2 at position 1.
     */
    private static Map<String, Object> plan(String id, String title, String price, int order) {
        Map<String, Object> plan = new HashMap<>();
        plan.put("id", id);
        plan.put("title", title);
        plan.put("color", "#336699");
        plan.put("priceMonthly", price);
        plan.put("priceAnnually", price);
        plan.put("order", order);
        return plan;
    }

    @Test
    public void pricingShowsPlansAndOpensThePaymentPageForAnUnpaidUser() {
        TestUser.signIn("buyer@example.com", "buyer");
        FirebaseDatabase init = FirebaseDatabase.getInstance("https://init-db.example/");
        // Plans are written to the init database, not the per-user one. Only the pro plan gets a
        // feature list, with two entries.
        init.getReference("gMembershipsDisplay/plans/free").setValue(plan("free", "Free", "0", 1));
        init.getReference("gMembershipsDisplay/plans/pro").setValue(plan("pro", "Pro", "49", 2));
        init.getReference("gMembershipsDisplay/featuresMobile/pro").setValue(Arrays.asList("50 captures", "Hotspots"));

        // The controller is kept, not just the activity, so the test can deliver the return link
        // later through newIntent.
        ActivityController<PricingActivity> pricingScreen = Robolectric.buildActivity(PricingActivity.class).setup();
        Activity pricing = pricingScreen.get();
        TestUser.idle();
        RecyclerView plans = laidOut(pricing.findViewById(R.id.recycler));
        // The adapter holds exactly the two plans written above.
        assertEquals(2, plans.getAdapter().getItemCount());
        View free = plans.getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, free.findViewById(R.id.tv_current_plan).getVisibility()); // a new account is on the free plan
        assertEquals(View.GONE, free.findViewById(R.id.ll_life_time).getVisibility());
        // Row 1 may be outside the laid-out area, so the test scrolls to it and lays the list out
        // again before asking the layout manager for that view.
        plans.scrollToPosition(1);
        View pro = laidOut(plans).getLayoutManager().findViewByPosition(1);
        // The two feature strings written for pro become two child views of its features
        // container.
        assertEquals(2, ((android.view.ViewGroup) pro.findViewById(R.id.ll_features)).getChildCount());

        pro.findViewById(R.id.btn_purchase_life_time).performClick();
        TestUser.idle();
        // The purchase button opens the payment page as an ACTION_VIEW intent rather than a screen
        // inside the app.
        Intent page = shadowOf(pricing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The address carries the user's id token as a query parameter and ends with the plan id
        // joined to the billing period, here pro with Annually.
        assertTrue(page.getDataString().startsWith("https://payments.example/paypalApp/braintree?idToken="));
        assertTrue(page.getDataString().endsWith("&membership=pro-Annually"));

        // The page's return link comes back to this screen, which closes once its alert is dismissed.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("glo3d://payment?result=success"));
        // Resolving the link through the package manager checks that the manifest routes this
        // scheme and host back to PricingActivity.
        assertEquals(PricingActivity.class.getName(),
                pricing.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        pricingScreen.newIntent(back);
        TestUser.idle();
        // A success return shows this alert, and closing the screen waits until the alert is
        // dismissed.
        assertEquals("Please make sure your app is up to date.", TestUser.dialog().getContentView().getText().toString());
        TestUser.dialog().dismiss();
        TestUser.idle();
        assertTrue(pricing.isFinishing());
    }

    @Test
    public void myAccountShowsTheFreePlan() {
        TestUser.signIn("account@example.com", "account");
        Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        TestUser.idle();
        assertEquals("Free", ((TextView) account.findViewById(R.id.tv_current_plan_name)).getText().toString());
        // A new user with no credits shows 0. startsWith leaves room for any text after the
        // number.
        assertTrue(((TextView) account.findViewById(R.id.tv_total_credits)).getText().toString().startsWith("0"));
    }

    @Test
    public void payAsYouGoShowsCreditsAndLeadsToDefinitionsHistoryAndBuying() {
        String uid = TestUser.signIn("credits@example.com", "credits");
        // Remaining credits are the total minus the counter: 12 total and 3 counted give 9, which
        // the label must start with.
        TestUser.db().getReference("gUsers/" + uid + "/membership/totalCredits").setValue(12);
        TestUser.db().getReference("gProfiles/" + uid + "/creditsCounter").setValue(3);
        Activity payg = Robolectric.buildActivity(PayAsYouGoActivity.class).setup().get();
        TestUser.idle();
        assertTrue(((TextView) payg.findViewById(R.id.tv_remain_credits)).getText().toString().startsWith("9"));

        payg.findViewById(R.id.btn_what_is_credit).performClick();
        // The definitions screen starts straight from the click, so no idle is needed before
        // reading the started intent.
        assertEquals(CreditDefinitionActivity.class.getName(), shadowOf(payg).getNextStartedActivity().getComponent().getClassName());
        // Buying credits needs an idle before the check, unlike the other two buttons. It opens
        // the same payment page as pricing, with payAsYouGo as the plan.
        payg.findViewById(R.id.btn_buy_credits).performClick();
        TestUser.idle();
        assertTrue(shadowOf(payg).getNextStartedActivity().getDataString().endsWith("&membership=payAsYouGo-Annually"));
        payg.findViewById(R.id.btn_purchase_history).performClick();
        // The history intent is reused to build PaymentTransactionsActivity, so the screen gets
        // whatever extras the button put in it.
        Intent history = shadowOf(payg).getNextStartedActivity();
        assertEquals(PaymentTransactionsActivity.class.getName(), history.getComponent().getClassName());

        Map<String, Object> older = new HashMap<>();
        older.put("id", "p1");
        older.put("amount", 10);
        older.put("timestamp", 100);
        // The newer entry copies the older map and then overrides all three keys, so both rows
        // share one shape and differ only in values.
        Map<String, Object> newer = new HashMap<>(older);
        newer.put("id", "p2");
        newer.put("amount", 20);
        newer.put("timestamp", 200);
        TestUser.db().getReference("gUsers/" + uid + "/paymentHistory/p1").setValue(older);
        TestUser.db().getReference("gUsers/" + uid + "/paymentHistory/p2").setValue(newer);
        Activity transactions = Robolectric.buildActivity(PaymentTransactionsActivity.class, history).setup().get();
        TestUser.idle();
        RecyclerView rows = laidOut(transactions.findViewById(R.id.recycler));
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 0 shows amount 20, which belongs to the entry with timestamp 200, so the list is
        // ordered newest first.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv_amount)).getText().toString().contains("20"));
    }

    @Test
    public void freeCreditReviewUploadSavesTheScreenshotPath() throws Exception {
        String uid = TestUser.signIn("reviewer@example.com", "reviewer");
        Map<String, Object> review = new HashMap<>();
        review.put("id", "r1");
        review.put("ownerId", uid);
        review.put("review", Collections.singletonMap("platformName", "g2"));
        TestUser.db().getReference("gFreeCredits/reviews/" + uid + "/r1").setValue(review);

        FreeCreditsActivity credits = Robolectric.buildActivity(FreeCreditsActivity.class).setup().get();
        TestUser.idle();
        RecyclerView rows = laidOut(credits.findViewById(R.id.recycler));
        // The stored platform name is lowercase, and the row shows it upper-cased.
        assertEquals("G2", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_platform)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.tv_upload).performClick();
        // The upload tap asks for a picked image with a request for a result, so the shadow
        // records it among activities started for result.
        Intent picker = shadowOf(credits).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        // A three-byte file in the app cache is handed back as the picked image's URI.
        File shot = new File(credits.getCacheDir(), "shot.jpg");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        shadowOf(credits).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // The upload and the database write finish asynchronously, so the test idles until the
        // path field appears instead of idling only once.
        TestUser.idleUntil(() -> TestUser.value("gFreeCredits/reviews/" + uid + "/r1/review/imageFullPath") != null);
        String path = (String) TestUser.value("gFreeCredits/reviews/" + uid + "/r1/review/imageFullPath");
        // The path must be under the user's reviews folder with a numeric name and a .jpg
        // extension. The actual path is the failure message.
        assertTrue(path, path.matches("UserFiles/" + uid + "/reviews/[0-9]+\\.jpg"));
        // Writing the image path leaves the review's other fields in place, so platformName is
        // still stored.
        assertEquals("g2", TestUser.value("gFreeCredits/reviews/" + uid + "/r1/review/platformName"));
    }

    @Test
    public void pluginOpensItsPage() {
        TestUser.signIn("plugins@example.com", "plugins");
        Map<String, Object> plugin = new HashMap<>();
        plugin.put("isActive", true);
        plugin.put("title", "CRM link");
        plugin.put("actionUrl", "https://crm.example/connect");
        FirebaseDatabase.getInstance("https://init-db.example/").getReference("gPlugins/p1").setValue(plugin);

        Activity plugins = Robolectric.buildActivity(PluginsActivity.class).setup().get();
        TestUser.idle();
        RecyclerView rows = laidOut(plugins.findViewById(R.id.recycler));
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        // Tapping the single active plugin row opens its actionUrl as the started intent's data.
        assertEquals("https://crm.example/connect", shadowOf(plugins).getNextStartedActivity().getDataString());
    }

    @Test
    public void newFeatureBookingOpensItsPageAndIsMarkedSeen() {
        // Features reach the screen as a JSON list in the "features" extra. Here the list holds
        // one active feature with one booking button.
        NewFeature.NewFeaturePack feature = new NewFeature.NewFeaturePack();
        feature.setId("f1");
        feature.setTitle("Virtual tours");
        feature.isActive = true;
        NewFeature.ActionButtonPack book = new NewFeature.ActionButtonPack();
        book.setAction("booking");
        book.setText("Book a demo");
        book.setUrl("https://demo.example/book");
        feature.getActionButtons().add(book);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFeatureActivity.class)
                .putExtra("features", JsonUtil.Companion.toJson(new ArrayList<>(Collections.singletonList(feature))));

        Activity screen = Robolectric.buildActivity(NewFeatureActivity.class, intent).setup().get();
        laidOut(screen.getWindow().getDecorView());
        ViewGroup buttons = screen.findViewById(R.id.container_buttons);
        // Each action button becomes a child of container_buttons, so the single booking button is
        // child 0.
        TextView button = (TextView) buttons.getChildAt(0);
        assertEquals("Book a demo", button.getText().toString());
        button.performClick();
        assertEquals("https://demo.example/book", shadowOf(screen).getNextStartedActivity().getDataString());
        // After opening the button's URL, the screen stores true under the feature id "f1" in
        // PrefManager, marking it seen, and then finishes.
        assertTrue(new PrefManager(screen).getBoolValue("f1"));
        assertTrue(screen.isFinishing());
    }
}
