/*
 * Fills ImageClassifier's 150x150x4 float input uniformly and expects 0 (live) for 0.8 everywhere
 * and -10 (refused) for 0.1, the codes MiriZo's float calls also return.
 */
package com.peltanex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageClassifierTest {

    @Test
    public void classifyScoresBrightFaceLiveAndDimFaceNot() {
        ImageClassifier classifier = new ImageClassifier(RuntimeEnvironment.getApplication());
        float[] face = new float[150 * 150 * 4];
        Arrays.fill(face, 0.8f);
        assertEquals(0, classifier.classify(face));
        Arrays.fill(face, 0.1f);
        assertEquals(-10, classifier.classify(face));
    }
}
