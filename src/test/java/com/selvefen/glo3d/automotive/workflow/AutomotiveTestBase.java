package com.selvefen.glo3d.automotive.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.database.FirebaseDatabase;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.pack.CarKindPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.WebApiServer;

/** A signed-in dealer with camera, microphone and storage granted; the web API stand-in runs once per JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AutomotiveTestBase {
    static final String DB = "https://default-db.example/";
    private static WebApiServer webApi;

    protected Application app;
    protected String uid;

    @Before
    public void signIn() throws Exception {
        if (webApi == null) {
            webApi = new WebApiServer(FirebaseDatabase.getInstance(DB));
            webApi.start();
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A phone with 4 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Robolectric's unlocked keyguard calls back the null callback the camera screens pass.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dealer@example.com", "secret1");
        idle();
        uid = AuthRef.getInstance().getUserId();
    }

    /** The plan a paying dealer has, as MainActivity stores the user record in preferences. */
    protected UserPack paidPlan() {
        UserPack user = new UserPack();
        user.id = uid;
        user.membership.title = "Pro";
        user.membership.totalCaptures = 100;
        user.membership.spinCapture = true;
        new PrefManager(app).updateUser(user);
        return user;
    }

    /** A fresh capture as WorkFlowUtils builds it from the stored vertical settings, with a chosen sub-category. */
    protected AutomotivePack newPack() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WorkFlowUtils flow = new WorkFlowUtils(host, "cars");
        flow.init(ok -> null);
        idle();
        AutomotivePack pack = flow.instance();
        CarKindPack kind = new CarKindPack();
        kind.setId("sedan");
        pack.setCarKindPack(kind);
        return pack;
    }

    /** Presses Start on the step overview at that step and returns the screen it opened. */
    protected Intent startFromOverview(AutomotivePack pack, WorkFlowState state, Class<?> screen) {
        Intent intent = withPack(CaptureAutomotiveWorkFlowActivity.class, pack).putExtra("state", state.ordinal());
        CaptureAutomotiveWorkFlowActivity overview = open(CaptureAutomotiveWorkFlowActivity.class, intent);
        overview.findViewById(R.id.btn_next).performClick();
        idle();
        return started(overview, screen);
    }

    /** Picks an item of the list dialog on screen. */
    protected static void pick(int position) {
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The latest dialog on screen whose title or message shows the text. */
    protected static MaterialDialog dialog(String text) {
        MaterialDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing() && (shows(((MaterialDialog) d).getTitleView(), text)
                    || shows(((MaterialDialog) d).getContentView(), text))) found = (MaterialDialog) d;
        }
        assertNotNull("no dialog showing " + text, found);
        return found;
    }

    private static boolean shows(TextView view, String text) {
        return view != null && view.getText().toString().contains(text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on other threads posts back to it). */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Lets time pass on the main looper while camera and worker threads run. */
    protected static void run(long millis) throws InterruptedException {
        for (long ms = 0; ms < millis; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        idle();
    }

    /** A JPEG photo of the given size, as a camera writes it. */
    protected static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(width / 4, height / 4, width / 2, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    protected static void put(String path, Object value) {
        FirebaseDatabase.getInstance(DB).getReference(path).setValue(value);
        idle();
    }

    protected static Object stored(String path) {
        return TestUser.value(path);
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen the activity (or the app) started last, which must be of the given class. */
    protected Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The step overview the activity went back to, which must be at the given step. */
    protected Intent overview(Activity from, WorkFlowState expected) {
        Intent next = started(from, CaptureAutomotiveWorkFlowActivity.class);
        assertEquals(expected.ordinal(), next.getIntExtra("state", -1));
        return next;
    }

    /** The latest screen of the given class that the activity started for a result, or null. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> expected) {
        ShadowActivity.IntentForResult found = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && expected.getName().equals(next.intent.getComponent().getClassName())) found = next;
        }
        return found;
    }

    protected static AutomotivePack pack(Intent intent) {
        return JsonUtil.Companion.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack.class);
    }

    protected static Intent withPack(Class<?> cls, AutomotivePack pack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        intent.putExtra("automotive_pack", JsonUtil.Companion.toJson(pack));
        return intent;
    }
}
