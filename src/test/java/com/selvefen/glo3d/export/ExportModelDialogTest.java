/*
 * Robolectric tests of the viewer's download menu, run in NATIVE graphics mode. setUp points
 * external storage at the public Pictures parent, clears FileProvider's static root cache, signs
 * in and saves model x1 with four frames, 64 pixels wide with a 4:3 aspect. export walks More,
 * then Download, then an option, and optionally picks the smallest size. It waits for the dialog
 * text "saved in" and returns the model's folder. The tests decode the GIF, MP4 and image outputs,
 * and check the plan and frame-count refusals.
 */
package com.selvefen.glo3d.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.viewer.Dialogs;
import com.selvefen.glo3d.viewer.Models;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Downloads from the viewer's "more" menu: the model's frames become a GIF, an MP4 or a set of images under Pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportModelDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String uid;
    private ModelPack model;

    @Before
    public void setUp() throws Exception {
        // as on a device, the public Pictures folder lies inside the external storage the file provider shares
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider keeps its roots in a static cache across the tests of one JVM
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection has to open it before it can be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The uid is needed to open the viewer for x1.
        uid = Models.signIn();
        // Four frames set the frame counts that the GIF and MP4 tests expect, and fall short of
        // the twelve the last test needs.
        model = Models.saveWithFrames(app, "x1", 4);
    }

    /** More → Download → option, then the smallest size when one is asked; returns the model's export folder once the export reports where it saved. */
    private File export(String option, boolean sized) throws Exception {
        ViewActivity activity = Models.openViewer(uid, "x1");
        activity.findViewById(R.id.iv_more).performClick();
        Dialogs.choose("Download");
        Dialogs.choose(option);
        // tv_very_small is the smallest size in the size dialog, the 200p the GIF and MP4 checks
        // expect.
        if (sized) Dialogs.latest().getCustomView().findViewById(R.id.tv_very_small).performClick();
        // The folder path is computed before waiting; the export writes into it.
        File folder = new File(new SaveManager(app).recreateExternalPath(model.getModelFullName(), false));
        // The export finishes asynchronously; its completion message containing "saved in" marks
        // that the file is written.
        Models.await(() -> Dialogs.latest().getContentView() != null && Dialogs.latest().getContentView().getText().toString().contains("saved in"));
        return folder;
    }

    @Test
    public void gifOfTheFramesAtTheChosenSize() throws Exception {
        // The export folder holds just this one output, so the first entry is the GIF.
        File gif = export("GIF", true).listFiles()[0];

        byte[] bytes = Files.readAllBytes(gif.toPath());
        // Every GIF89a file starts with these six ASCII bytes.
        assertArrayEquals("GIF89a".getBytes(), Arrays.copyOf(bytes, 6));
        Bitmap first = BitmapFactory.decodeFile(gif.getPath());
        // 200p means about 40000 pixels; for example, 231 × 173 = 39963 lies within the 400
        // tolerance and keeps the 4:3 shape.
        assertEquals(200 * 200, first.getWidth() * first.getHeight(), 400); // 200p: 200×200 pixels, 4:3 kept
        assertEquals(64 / 48f, first.getWidth() / (float) first.getHeight(), 0.02);
        int frames = 0;
        // Counts Graphic Control Extension headers (0x21, 0xF9, block size 4), which the GIF
        // format writes once before each frame.
        for (int i = 0; i + 2 < bytes.length; i++) if (bytes[i] == 0x21 && bytes[i + 1] == (byte) 0xF9 && bytes[i + 2] == 4) frames++;
        assertEquals(4, frames); // a 360° model plays forward only
    }

    @Test
    public void mp4OfTheFramesIsSquareAtTheChosenSize() throws Exception {
        File mp4 = export("MP4", true).listFiles()[0];

        // jcodec reads the MP4 back so that its decoded frames can be measured.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        Picture picture = grab.getNativeFrame();
        // The cropped size is the visible picture without codec padding: 200 × 200, square even
        // though the frames are 4:3.
        assertEquals(200, picture.getCroppedWidth());
        assertEquals(200, picture.getCroppedHeight());
        // Starts at 1 because the first frame was already read above.
        int frames = 1;
        while (grab.getNativeFrame() != null) frames++;
        assertEquals(4, frames);
    }

    @Test
    public void allFramesAreSavedAsImagesOnAPlanThatAllowsIt() throws Exception {
        Models.payFor(app, "multiFrameDownload");
        // Images are saved in an AllFrames subfolder of the model's folder.
        File[] images = new File(export("All Frames", false), "AllFrames").listFiles();

        assertEquals(4, images.length);
        // Sorts by the part of each name from the first underscore, so single-digit indexes order
        // the frames and images[3] is the last one.
        Arrays.sort(images, (a, b) -> a.getName().substring(a.getName().indexOf('_')).compareTo(b.getName().substring(b.getName().indexOf('_'))));
        Bitmap last = BitmapFactory.decodeFile(images[3].getPath());
        // Frames are saved at their stored width of 64 pixels, not resized.
        assertEquals(64, last.getWidth());
        assertEquals(60, Color.red(last.getPixel(5, 5)), 3);
    }

    @Test
    public void galleryImagesSaveEveryExteriorPictureAndHotspotPhotoAsItsOwnFile() throws Exception {
        Models.payFor(app, "multiFrameDownload");
        // Replaces the setUp model with an eight-frame x1 under the same id, so the viewer opens
        // this one.
        model = Models.model("x1", 8);
        ModelImageInfo full = new ModelImageInfo(); // full-size frames beside the 700p ones the viewer shows
        full.prefix = "rez1080";
        full.format = "jpg";
        // Full-size frames are registered under the "jpg1080" key with prefix rez1080.
        model.originalImageInfo.put("jpg1080", full);
        // Three hotspots, each with its own photo file.
        for (int i = 0; i < 3; i++) {
            HotspotPack photo = new HotspotPack();
            photo.setId("h" + i);
            photo.setFilename("hotspot" + i + ".jpg");
            model.hotspots.add(photo);
        }
        // Saving again overwrites the stored x1 before the viewer opens.
        Models.save(app, model);

        // Gallery images go to a Gallery subfolder.
        File[] pictures = new File(export("Gallery images", false), "Gallery").listFiles();

        assertEquals(11, pictures.length); // 8 exterior pictures and 3 hotspot photos
        // Each saved picture decodes, and each is 64 pixels wide.
        for (File picture : pictures) assertEquals(64, BitmapFactory.decodeFile(picture.getPath()).getWidth());
    }

    /**
     * Walks the same menu path as export, but chooses no size and does not wait for a save
     * message; it is used where the choice is refused.
     */
    private void choose(String option) {
        ViewActivity activity = Models.openViewer(uid, "x1");
        activity.findViewById(R.id.iv_more).performClick();
        Dialogs.choose("Download");
        Dialogs.choose(option);
    }

    @Test
    public void imageSetsNeedAPlanThatAllowsThem() {
        // No payFor here, so the Free plan applies.
        choose("All Frames");

        assertEquals("Your Free plan does not support Download Multi Frames feature.", Dialogs.message());
        // The refusal leaves no AllFrames folder behind.
        assertFalse(new File(new SaveManager(app).recreateExternalPath(model.getModelFullName(), false), "AllFrames").exists());
    }

    @Test
    public void twelveImageSetNeedsTwelveFrames() {
        Models.payFor(app, "multiFrameDownload");
        choose("12 image set");

        // The model has four frames, fewer than the twelve this option needs.
        assertEquals("Your model frames is less than 12", Dialogs.message());
    }
}
