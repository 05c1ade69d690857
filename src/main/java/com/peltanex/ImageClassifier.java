/*
 * Runs a frozen TensorFlow graph from the APK assets as a second liveness check and holds the list
 * of supported camera product IDs.
 */
package com.peltanex;

import android.content.Context;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class ImageClassifier {
    private TensorFlowInferenceInterface inference;
    private static final String[] OUTPUT_NODES = new String[]{"mobilenet_v2/block19"};
    private static final String MODEL_FILE = "frozen_model_1_5.pb";
    public ImageClassifier(Context context) {
        inference = new TensorFlowInferenceInterface(context.getAssets(), MODEL_FILE);
    }
    /**
     * Feeds result as one 150x150 image with 4 channels, so it must hold 90000 floats, and sets
     * is_Train to false. The two outputs are softmaxed, and 0 is returned only when the first one
     * wins with more than 0.75, otherwise -10. Example: logits 2 and 0 give 0.881 and 0.119, so
     * the result is 0.
     */
    public int classify(float[] result) {
        inference.feed("x-input", result, 1, 150, 150, 4);
        boolean[] is_Train=new boolean[1];
        is_Train[0]=false;
        inference.feed("is_Train", is_Train);

        inference.run(OUTPUT_NODES, false);
        float[] res = new float[2];
        inference.fetch("mobilenet_v2/block19", res);
        double exp0 = Math.exp(res[0]);
        double exp1 = Math.exp(res[1]);
        res[0] = (float)(exp0 / (exp0 + exp1));
        res[1] = (float)(exp1 / (exp0 + exp1));
        if (res[0] > res[1] && res[0] > 0.75f) {

            return 0;
        }
        return -10;
    }

    //判断机型
    public static boolean isSupportedProduct(int productId) {
        // Any product ID other than these four is unsupported.
        if (productId != 0xBCD5 && productId != 0xBCD6&& productId != 0xBCD9&& productId!= 0xBCD2)  {
            return false;
        }
        return true;
    }

}
