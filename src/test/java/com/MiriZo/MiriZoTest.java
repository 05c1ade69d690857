/*
 * Exercises MiriZo's image calls on synthetic 200x240 pairs whose face is the box [60, 140) x [50,
 * 170). A textured bright RGB face with a flat bright NIR face counts as live, a flat RGB face
 * counts as a photo, and an all-black NIR counts as no face. setUp gives each test a freshly
 * constructed and initialised MiriZo, and resetLevel sets its detect level back to 0 afterwards.
 * miriZo_In is expected to answer 0 live, 1 no face and 2 not live. The float calls are expected
 * to answer -2 or -20 for a null image, -30 for a failed physical check and -10 for a refusal by
 * the model.
 */
package com.MiriZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.serenegiant.cdpids.CMIdsFace;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiriZoTest {
    /**
     * Red 0xC8, green 0xB4, blue 0xA0; the float test expects exactly these bytes divided by 255.
     */
    private static final int BRIGHT = 0xFFC8B4A0;
    private static final int DIM = 0xFF141414;
    private static final int NIR = 0xFFC8C8C8;

    private final Application context = RuntimeEnvironment.getApplication();
    private MiriZo miriZo;
    private final Bitmap rgb = picture(200, 240, 60, 50, 140, 170, BRIGHT, true);
    private final Bitmap nir = picture(200, 240, 60, 50, 140, 170, NIR, false);

    /** a face of the given colour in [left, right) x [top, bottom) on black; textured varies its blue in every other column */
    static Bitmap picture(int width, int height, int left, int top, int right, int bottom, int colour, boolean textured) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inside = x >= left && x < right && y >= top && y < bottom;
                // Texture adds 1 to the blue byte in odd columns, 0xA0 to 0xA1 for BRIGHT, with no
                // carry; every pixel outside the box is opaque black.
                pixels[y * width + x] = inside ? colour + (textured ? x % 2 : 0) : 0xFF000000;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Before
    public void setUp() {
        miriZo = new MiriZo(context);
        miriZo.init_In();
    }

    @After
    public void resetLevel() {
        miriZo.setDetectLevel(0);
    }

    @Test
    public void constructorCopiesFaceModelsAndReplacesWrongLengthCopy() throws Exception {
        File fd = new File(context.getFilesDir(), "fd_2_00.dat");
        try (FileOutputStream out = new FileOutputStream(fd)) {
            // A 3-byte file has the wrong length, so constructing MiriZo is expected to overwrite
            // it with the full model.
            out.write(new byte[3]);
        }
        new MiriZo(context);
        assertEquals(1738167, fd.length());
        assertEquals(415572, new File(context.getFilesDir(), "pd_2_00_pts5.dat").length());
    }

    @Test
    public void detectFaceFindsBrightNirBox() {
        CMIdsFace[] faces = miriZo.detectFace(rgb, nir);
        assertEquals(1, faces.length);
        assertArrayEquals(new int[]{60, 50, 140, 170}, new int[]{faces[0].left, faces[0].top, faces[0].right, faces[0].bottom});
        // An empty box gives an all-black NIR, which yields no face even though the RGB face is
        // unchanged.
        assertEquals(0, miriZo.detectFace(rgb, picture(200, 240, 0, 0, 0, 0, 0, false)).length);
    }

    @Test
    public void miriZoTellsLiveFromFlatPhoto() {
        assertTrue(miriZo.miriZo(rgb, nir));
        assertFalse(miriZo.miriZo(picture(200, 240, 60, 50, 140, 170, BRIGHT, false), nir));
    }

    @Test
    public void miriZoInGivesLiveNoFaceAndNotLiveCodes() {
        assertEquals(0, miriZo.miriZo_In(rgb, nir));
        assertEquals(1, miriZo.miriZo_In(rgb, picture(200, 240, 0, 0, 0, 0, 0, false)));
        assertEquals(2, miriZo.miriZo_In(picture(200, 240, 60, 50, 140, 170, BRIGHT, false), nir));
    }

    @Test
    public void miriZoInFloatFillsFaceTensorAndPassesModel() {
        float[] result = new float[150 * 150 * 4];
        assertEquals(0, miriZo.miriZo_InFloat(rgb, nir, result));
        // 0xC8 / 255 is about 0.784; the fourth float is the NIR grey 0xC8, which is 200 / 255.
        assertArrayEquals(new float[]{0xC8 / 255f, 0xB4 / 255f, 0xA0 / 255f, 200 / 255f},
                new float[]{result[0], result[1], result[2], result[3]}, 1e-6f);
    }

    @Test
    public void miriZoInFloatWithPositionUsesGivenFace() {
        float[] result = new float[150 * 150 * 4];
        assertEquals(0, miriZo.miriZo_InFloatWithPosition(rgb, nir, miriZo.detectFace(rgb, nir), result));
        // An empty face list gives the same -30 as a failed physical check.
        assertEquals(-30, miriZo.miriZo_InFloatWithPosition(rgb, nir, new CMIdsFace[0], result));
    }

    @Test
    public void stricterLevelTurnsPassIntoFail() {
        Bitmap faintNir = picture(200, 240, 60, 50, 140, 170, 0xFF969696, false);
        // NIR grey 0x96 (150) is enough at level 0, but level 10 turns the same pair into not
        // live.
        assertEquals(0, miriZo.miriZo_In(rgb, faintNir));
        miriZo.setDetectLevel(10);
        assertEquals(2, miriZo.miriZo_In(rgb, faintNir));
    }

    @Test
    public void nullImagesGiveTheirCodes() {
        assertEquals(-2, miriZo.miriZo_In(null, nir));
        assertEquals(-20, miriZo.miriZo_InFloat(rgb, null, new float[150 * 150 * 4]));
        assertEquals(-20, miriZo.miriZo_InFloatWithPosition(null, nir, null, new float[150 * 150 * 4]));
    }

    @Test
    public void failedPhysicalCheckGivesMinus30AndDimFaceIsRefusedByModel() {
        float[] result = new float[150 * 150 * 4];
        assertEquals(-30, miriZo.miriZo_InFloat(picture(200, 240, 60, 50, 140, 170, BRIGHT, false), nir, result));
        Bitmap dim = picture(200, 240, 60, 50, 140, 170, DIM, true);
        // The dim textured face passes miriZo_In, yet with the fainter NIR the float call returns
        // -10, the refusal ImageClassifierTest expects for a dim tensor.
        assertEquals(0, miriZo.miriZo_In(dim, nir));
        assertEquals(-10, miriZo.miriZo_InFloat(dim, picture(200, 240, 60, 50, 140, 170, 0xFF969696, false), result));
    }

    @Test
    public void cropCutsOutFace() {
        Bitmap face = miriZo.crop(rgb, miriZo.detectFace(rgb, nir)[0]);
        // 80 x 120 is the face box, 140 - 60 by 170 - 50, and crop pixel (1, 0) maps to source
        // (61, 50).
        assertEquals(80, face.getWidth());
        assertEquals(120, face.getHeight());
        assertEquals(rgb.getPixel(61, 50), face.getPixel(1, 0));
    }

    @Test
    public void cropInchPhotoIsIdSizeAndStaysInsideAtEdges() {
        Bitmap big = picture(400, 480, 150, 150, 250, 250, BRIGHT, true);
        Bitmap photo = miriZo.cropInchPhoto(big, miriZo.detectFace(big, big)[0]);
        assertEquals(295, photo.getWidth());
        assertEquals(413, photo.getHeight());

        CMIdsFace edge = new CMIdsFace();
        edge.left = 340; edge.top = 380; edge.right = 400; edge.bottom = 480;
        // This face touches the right and bottom edges, so the window is shifted back: 105 + 295 =
        // 400 and 67 + 413 = 480, the bitmap's width and height.
        photo = miriZo.cropInchPhoto(big, edge);
        assertEquals(295, photo.getWidth());
        assertEquals(413, photo.getHeight());
        // taken from x 105, y 67: the face's last pixel (249, 249) lands at (144, 182)
        assertEquals(BRIGHT + 1, photo.getPixel(144, 182));
        // Column 249 is odd, so the texture gives BRIGHT + 1 above; (145, 183) maps to source
        // (250, 250), just outside the face, and is black.
        assertEquals(0xFF000000, photo.getPixel(145, 183));
    }
}
