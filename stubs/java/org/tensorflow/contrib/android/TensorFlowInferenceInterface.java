// Stand-in for the tensorflow-android AAR's TensorFlowInferenceInterface, whose native library runs only on Android: it hands the work on to TensorFlow Java.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TBool;
import org.tensorflow.types.TFloat32;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private final Session session;
    private final Map<String, Tensor> feeds = new HashMap<String, Tensor>();
    private final Map<String, Tensor> fetches = new HashMap<String, Tensor>();
    private Result result;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        final Graph graph = new Graph();
        // Opens the name only as an asset; the library class also strips an asset-URI prefix and
        // falls back to a file on disk.
        try (InputStream in = assetManager.open(model)) {
            graph.importGraphDef(GraphDef.parseFrom(in));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
    }

    public void feed(String inputName, float[] src, long... dims) {
        feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src)));
    }

    public void feed(String inputName, boolean[] src, long... dims) {
        feeds.put(inputName, TBool.tensorOf(Shape.of(dims), DataBuffers.of(src)));
    }

    /**
     * enableStats is ignored here, whereas the library class gathers run statistics when it is
     * true.
     */
    public void run(String[] outputNames, boolean enableStats) {
        final Session.Runner runner = session.runner();
        for (Map.Entry<String, Tensor> feed : feeds.entrySet()) {
            runner.feed(feed.getKey(), feed.getValue());
        }
        for (String outputName : outputNames) {
            runner.fetch(outputName);
        }
        if (result != null) {
            result.close();
        }
        try {
            result = runner.run();
        } finally {
            for (Tensor tensor : feeds.values()) {
                tensor.close();
            }
            feeds.clear();
        }
        for (int i = 0; i < outputNames.length; i++) {
            fetches.put(outputNames[i], result.get(i));
        }
    }

    public void fetch(String outputName, float[] dst) {
        ((TFloat32) fetches.get(outputName)).copyTo(DataBuffers.of(dst));
    }
}
