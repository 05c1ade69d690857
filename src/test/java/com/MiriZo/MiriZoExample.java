/*
 * Builds a synthetic 480x640 RGB and NIR frame pair with a bright rectangle as the face on a dark
 * background. It initialises MiriZo with a listener that prints the init code and message, then
 * runs face detection, both liveness calls and the ID-photo crop on the pair, printing each
 * result.
 */
package com.MiriZo;

import android.content.Context;
import android.graphics.Bitmap;

import com.serenegiant.cdpids.CMIdsFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: a liveness check on one RGB + NIR frame pair.
 * Run with: mvn test -Dtest=MiriZoExample
 */
@RunWith(RobolectricTestRunner.class)
public class MiriZoExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // a bright face on a dark background, as the dual camera would give it
        int[] rgbPixels = new int[480 * 640];
        int[] nirPixels = new int[480 * 640];
        // Pixels are row-major with width 480, so (x, y) sits at y * 480 + x; the face covers x
        // 180..299 and y 220..379, a 120x160 box.
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                boolean face = x >= 180 && x < 300 && y >= 220 && y < 380;
                // (x + y) % 8 adds 0 to 7 to the blue byte 0x8C, reaching at most 0x93, so it
                // never carries into green.
                rgbPixels[y * 480 + x] = face ? 0xFFD2B48C + (x + y) % 8 : 0xFF101010;
                nirPixels[y * 480 + x] = face ? 0xFFC0C0C0 : 0xFF080808;
            }
        }
        Bitmap rgb = Bitmap.createBitmap(rgbPixels, 480, 640, Bitmap.Config.ARGB_8888);
        Bitmap nir = Bitmap.createBitmap(nirPixels, 480, 640, Bitmap.Config.ARGB_8888);

        MiriZo miriZo = new MiriZo(context);
        miriZo.setMiriZoInitListener((code, message) -> System.out.println("onInit: " + code + " " + message));
        miriZo.init_In();

        CMIdsFace[] faces = miriZo.detectFace(rgb, nir);
        for (CMIdsFace face : faces) {
            System.out.println("face: " + face.left + "," + face.top + " - " + face.right + "," + face.bottom);
        }
        System.out.println("miriZo_In: " + miriZo.miriZo_In(rgb, nir));
        System.out.println("miriZo_InFloat: " + miriZo.miriZo_InFloat(rgb, nir, new float[150 * 150 * 4]));
        // faces[0] needs at least one detected face; an empty array would throw here.
        Bitmap photo = miriZo.cropInchPhoto(rgb, faces[0]);
        System.out.println("ID photo: " + photo.getWidth() + "x" + photo.getHeight());
    }
}
