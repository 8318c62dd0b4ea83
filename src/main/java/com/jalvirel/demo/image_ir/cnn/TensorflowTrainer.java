/*
 * Trains a three-layer fully connected graph on features that a separate convolutional graph
 * extracts from 160 training images, and returns the trained variables as quantized bytes. create
 * loads both graphs and sets the shared feature length. When first is true it seeds random
 * weights, computes features and one-hot labels from the raw image and label files, and caches
 * both to files. Otherwise it dequantizes a supplied byte array into the weights and reloads those
 * caches. begin then cycles over batches of the cached data, fetches the six variables,
 * concatenates them in a fixed order and quantizes them, so its output can be fed back into a
 * later create. close releases both graph interfaces.
 */
package com.jalvirel.demo.image_ir.cnn;

import static com.jalvirel.demo.image_ir.cnn.CnnMobilenetTrainConst.*;

import android.os.Environment;
import android.os.Trace;

import com.cappuccino.log.Log;
import com.jalvirel.environment.LPath;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.tensorflow.Operation;
import org.tensorflow.Tensor;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;
import org.tensorflow.contrib.android.TensorFlowTrainingInterface;

public class TensorflowTrainer {
    /**
     * With N = 160 an epoch is ceil(160 / 15) = 11 batches: ten of 15 samples cover 150, and the
     * eleventh carries the remaining 10.
     */
    private static final int BATCH_SIZE = 15;
    /**
     * 1,024,000 + 800,000 + 80,000 + 1,000 + 800 + 100 = 1,905,900 floats. This is the length of
     * the flat buffer begin quantizes, and the layout create's else branch reads back: weights 1
     * to 3, then biases 1 to 3.
     */
    private static final int TOTAL_VARIABLES = 1024 * 1000 + 1000 * 800 + 800 * 100 + 1000 + 800 + 100;

    private static final int W = 224;
    private static final int H = 224;
    private static final int RGB = 3;
    private static final int D = W * H * RGB;
    // Parameters for QuantizationUtil
    private static final int Q_UNIT_BYTE_SIZE = 1;
    /**
     * The same four values go to dequantize in create and to quantize in begin.
     */
    private static final int Q_MIN = -5;
    private static final int Q_MAX = 5;
    private static final int Q_PRECISION = 4;
    private static final int K = 100;          // number of classes
    /**
     * Number of training samples; it sizes trainFeatures (N rows of numIntermediateDimensions),
     * trainLabels (N rows of K), and the reads of the cache files.
     */
    private static final int N = 160;
    private static final int testN = 160;          // number of test samples
    private static final int stepsToTest = 2;
    // number of samples fed in the last iteration of an epoch
    private static final int lastIterationPerEpoch = 10;
    private float[] trainFeatures;  // The features of training images, with size N X numIntermediateDimensions
    private float[] trainLabels;    // Corresponding labels of trainFeatures
    private float[] testFeatures;   // The features of test images, with size testN X numIntermediateDimensions
    private float[] testLabels;     // Corresponding labels of testFeatures
    /**
     * Static so the static nested worker threads can read it; every call to create overwrites it
     * from the conv graph it loads.
     */
    private static int numIntermediateDimensions; // Length of the extracted feature of the image
    /**
     * Counts the epochs completed in the current begin. begin subtracts epoch * iterationPerEpoch
     * from the loop counter to get the batch index within the epoch.
     */
    private int epoch = 0;

    private String fcInputName;
    /**
     * Holds the fcLabelName passed to create; begin feeds the one-hot label batch into this node.
     */
    private String fcOutputName;
    private String fcCostName;
    private String testName;
    /**
     * Targets run once per training step in begin.
     */
    private String[] fcName;
    /**
     * Target run once in create, right after the six initial weight and bias values are fed.
     */
    private String fcInitName;

    private static final boolean DEBUG_STATS = false;//打印统计信息

    /**
     * Runs the fully connected graph (weight init, training steps, variable fetch), while
     * inferenceInterface runs the conv graph that turns images into features.
     */
    private TensorFlowTrainingInterface trainingInterface;
    private TensorFlowInferenceInterface inferenceInterface;

    private String convInputName;
    private String convOutputName;
    private String[] convOutputNames;
    private float[] convOutputs;
    private float[] testOutputs;

    /**
     * Instances come only from create, which fills every graph name and interface before
     * returning.
     */
    private TensorflowTrainer() {
    }

    /**
     * When first is false, avgCombinedWeightsBytes must dequantize to at least TOTAL_VARIABLES
     * floats or System.arraycopy throws IndexOutOfBoundsException, and the feature and label cache
     * files must already exist from an earlier run with first set to true.
     */
    public static TensorflowTrainer create(
            String convModelFilename,
            String fcModelFilename,
            String fcInitName,
            String fcCostName,
            String[] fcName,
            String fcInputName,
            String fcLabelName,
            String convInputName,
            String convOutputName,
            String testName,
            boolean first,
            byte[] avgCombinedWeightsBytes) throws IOException {
        TensorflowTrainer c = new TensorflowTrainer();

        c.fcInputName=fcInputName;
        c.fcOutputName=fcLabelName;
        c.fcCostName=fcCostName;
        c.fcName=fcName;
        c.fcInitName=fcInitName;
        c.testName=testName;

        InputStream isFcModel = new FileInputStream(LPath.create(fcModelFilename).toFile());
        InputStream isConvModel = new FileInputStream(LPath.create(convModelFilename).toFile());

        c.trainingInterface = new TensorFlowTrainingInterface(isFcModel);
        c.inferenceInterface = new TensorFlowInferenceInterface(isConvModel);
        // both graphs are read, so their files are closed
        isFcModel.close();
        isConvModel.close();
        c.convInputName = convInputName;
        c.convOutputName = convOutputName;
        c.testOutputs = new float[1];
        // feature length is taken from dimension 3 of the conv output
        Operation operation = c.inferenceInterface.graphOperation(convOutputName);
        // Reads dimension 3 of output 0, so for an output shaped [1, 1, 1, 1024] the feature
        // length becomes 1024.
        numIntermediateDimensions = (int) operation.output(0).shape().size(3);
        Log.e(numIntermediateDimensions);
        c.convOutputNames = new String[1];
        c.convOutputNames[0] = convOutputName;
        c.convOutputs = new float[numIntermediateDimensions * N];

        // The six arrays are filled either randomly or from the dequantized buffer, and their
        // order here fixes the concatenation order used in begin.
        final float[] weights_1 = new float[1024*1000];
        final float[] weights_2 = new float[1000*800];
        final float[] weights_3 = new float[800*100];
        final float[] bias_1 = new float[1000];
        final float[] bias_2 = new float[800];
        final float[] bias_3 = new float[100];

        Log.d("FIRST CHECK: "+String.valueOf(first));
        if(first){
            //初始化
            Random r =new Random();
            for(int i = 0; i < weights_1.length; i ++) {
                weights_1[i] = r.nextFloat() * 2 - 1;
            }
            for(int i = 0; i < weights_2.length; i ++) {
                weights_2[i] = r.nextFloat() * 2 - 1;
            }
            for(int i = 0; i < weights_3.length; i ++) {
                weights_3[i] = r.nextFloat() * 2 - 1;
            }
            for(int i = 0; i < bias_1.length; i ++) {
                bias_1[i] = r.nextFloat() * 2 - 1;
            }
            for(int i = 0; i < bias_2.length; i ++) {
                bias_2[i] = r.nextFloat() * 2 - 1;
            }
            for(int i = 0; i < bias_3.length; i ++) {
                bias_3[i] = r.nextFloat() * 2 - 1;
            }
            // The same six feeds appear in both branches; the first weight matrix is always fed
            // with 1024 rows.
            c.trainingInterface.feed("weights_in_1",weights_1,new long[]{1024,1000});
            c.trainingInterface.feed("weights_in_2",weights_2,new long[]{1000,800});
            c.trainingInterface.feed("weights_in_3",weights_3,new long[]{800,100});
            c.trainingInterface.feed("bias_in_1",bias_1,new long[]{1000});
            c.trainingInterface.feed("bias_in_2",bias_2,new long[]{800});
            c.trainingInterface.feed("bias_in_3",bias_3,new long[]{100});
            c.trainingInterface.run(new String[]{}, new String[]{fcInitName}, false);

            // Only the random-initialisation branch also runs the init_w_1 and init_b_1 targets.
            c.trainingInterface.run(new String[]{},new String[]{"init_w_1"},false);
            c.trainingInterface .run(new String[]{},new String[]{"init_b_1"},false);
            // Computing the features and labels here also writes the cache files that the else
            // branch reads on later runs.
            c.trainFeatures = c.initAllTrainFeatures(convModelFilename, convInputName, convOutputName);
            c.trainLabels = c.initAllTrainLabels();

        }else{
            //加载
            float [] avgCombinedWeights = QuantizationUtil.dequantize(avgCombinedWeightsBytes, Q_UNIT_BYTE_SIZE, Q_MIN, Q_MAX, Q_PRECISION);
            //初始化
            int currentIndex=0;
            System.arraycopy(avgCombinedWeights,currentIndex,weights_1,0,weights_1.length);
            currentIndex+=weights_1.length;
            System.arraycopy(avgCombinedWeights,currentIndex,weights_2,0,weights_2.length);
            currentIndex+=weights_2.length;
            System.arraycopy(avgCombinedWeights,currentIndex,weights_3,0,weights_3.length);
            currentIndex+=weights_3.length;
            System.arraycopy(avgCombinedWeights,currentIndex,bias_1,0,bias_1.length);
            currentIndex+=bias_1.length;
            System.arraycopy(avgCombinedWeights,currentIndex,bias_2,0,bias_2.length);
            currentIndex+=bias_2.length;
            System.arraycopy(avgCombinedWeights,currentIndex,bias_3,0,bias_3.length);
            currentIndex+=bias_3.length;
            c.trainingInterface.feed("weights_in_1",weights_1,new long[]{1024,1000});
            c.trainingInterface.feed("weights_in_2",weights_2,new long[]{1000,800});
            c.trainingInterface.feed("weights_in_3",weights_3,new long[]{800,100});
            c.trainingInterface.feed("bias_in_1",bias_1,new long[]{1000});
            c.trainingInterface.feed("bias_in_2",bias_2,new long[]{800});
            c.trainingInterface.feed("bias_in_3",bias_3,new long[]{100});
            c.trainingInterface.run(new String[]{}, new String[]{fcInitName}, false);

            c.trainFeatures = c.loadAllTrainFeatures();
            c.trainLabels = c.loadAllTrainLabels();
        }
        return c;
    }

    /**
     * Each call starts again at batch 0 and returns the quantized variables after numIterations
     * steps; with numIterations 0 it only fetches and quantizes the current variables.
     */
    public byte[] begin(int numIterations) throws OptionalDataException, IOException {
        // ceil(160 / 15.0) = 11 batches per epoch.
        int iterationPerEpoch = (int) Math.ceil(N / (double) BATCH_SIZE);
        // i starts again at 0, so the epochs count again too
        epoch = 0;
        for (int i = 0; i < numIterations; ++i) {
            // The batch index cycles from 0 to 10: for example, i = 11 with epoch = 1 gives index
            // 0 again.
            float[] trainFeatureBatch = getFeatureBatch(i - epoch * iterationPerEpoch);
            float[] trainLabelBatch = getLabelBatch(i - epoch * iterationPerEpoch);

            Trace.beginSection("feed");
            // Indexes 0 to 9 feed a leading dimension of BATCH_SIZE. Index 10 feeds
            // lastIterationPerEpoch = 10 rows, which matches the 160 - 150 = 10 samples
            // getFeatureBatch returns for it. It then increments epoch so the next i maps back to
            // index 0.
            if (i - epoch * iterationPerEpoch < iterationPerEpoch - 1) {
                trainingInterface.feed(fcInputName, trainFeatureBatch, new long[] {BATCH_SIZE, numIntermediateDimensions});
                trainingInterface.feed(fcOutputName, trainLabelBatch, new long[] {BATCH_SIZE, K});
            } else if (i - epoch * iterationPerEpoch == iterationPerEpoch - 1) {
                trainingInterface.feed(fcInputName, trainFeatureBatch, new long[] {lastIterationPerEpoch, numIntermediateDimensions});
                trainingInterface.feed(fcOutputName, trainLabelBatch, new long[] {lastIterationPerEpoch, K});
                ++epoch;
            }
            Trace.endSection(); // feed

            // Each step runs the fcName targets on the batch just fed.
            trainingInterface.run(new String[]{"weights_1", "weights_2", "weights_3", "bias_1", "bias_2", "bias_3"}, fcName, false);

            Log.i("Iteration: "+String.valueOf(i));
        }

        // All fetches go to the same runner, and its one run returns the six tensors in fetch
        // order.
        trainingInterface.runner.fetch("weights_1");
        trainingInterface.runner.fetch("weights_2");
        trainingInterface.runner.fetch("weights_3");
        trainingInterface.runner.fetch("bias_1");
        trainingInterface.runner.fetch("bias_2");

        // Adding the sixth fetch and calling run executes the runner, yielding the six tensors in
        // fetch order at indexes 0 to 5.
        List<Tensor<?>> tensors = trainingInterface.runner.fetch("bias_3").run();

        // Each writeTo puts its tensor at the buffer's current position and advances it, so the
        // six variables land end to end in the layout create's else branch reads.
        FloatBuffer beforeQuantized = FloatBuffer.allocate(TOTAL_VARIABLES);
        tensors.get(0).writeTo(beforeQuantized);
        tensors.get(1).writeTo(beforeQuantized);
        tensors.get(2).writeTo(beforeQuantized);
        tensors.get(3).writeTo(beforeQuantized);
        tensors.get(4).writeTo(beforeQuantized);
        tensors.get(5).writeTo(beforeQuantized);
        // The fetched tensors hold native memory, so each is closed once copied into the buffer.
        for(int i = 0; i < 6; i ++)
            tensors.get(i).close();
        tensors.clear();
        // array() returns the whole backing array of TOTAL_VARIABLES floats, regardless of the
        // buffer position.
        return QuantizationUtil.quantize(beforeQuantized.array(), Q_UNIT_BYTE_SIZE, Q_MIN, Q_MAX, Q_PRECISION);
    }

    private static final int NUM_CORES = Runtime.getRuntime().availableProcessors();

    /**
     * Computes the conv features of all training images, split over one thread per core.
     * Each thread also stores its features to CONV_FEATURES.
     */
    private float[] initAllTrainFeatures(String convModelFilename, String convInputName, String convOutputName) throws OptionalDataException, IOException {
        Log.d("initAllTrainFeatures Begin");

        // One array shared by all worker threads; each writes only the rows of its own sample
        // range.
        float[] trainFeatures = new float[N * numIntermediateDimensions];

        Trace.beginSection("feed,run, fetch for conv. layers");

        ArrayList<InitTrainFeaturesThread> threads = new ArrayList<>();
        for (int coreId = 0; coreId < NUM_CORES; coreId ++) {
            // Samples are split evenly and the last thread takes the remainder. With 6 cores, 160
            // / 6 = 26, so threads 0 to 4 take 26 each at offsets 0, 26, ..., 104, and thread 5
            // takes 160 - 130 = 30 at offset 130.
            int N_offset = N / NUM_CORES * coreId;
            int N_length;
            if(coreId < NUM_CORES - 1) {
                N_length = N / NUM_CORES;
            } else {
                N_length = N - (N / NUM_CORES) * (NUM_CORES - 1);
            }
            // Each thread loads its own copy of the conv graph, so concurrent runs never share one
            // inference interface.
            InitTrainFeaturesThread t = new InitTrainFeaturesThread(N_offset, N_length, convModelFilename, convInputName, convOutputName, trainFeatures);
            threads.add(t);
            t.start();
        }

        // Threads are joined in list order. A thread's IOException is thrown as soon as that
        // thread is joined, without waiting for threads later in the list.
        for(InitTrainFeaturesThread t : threads) {
            try {
                // An interrupt is only printed, and the loop goes on to check that thread's
                // failure.
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // a thread that could not read or write its samples fails the training
            if (t.failure != null) throw t.failure;
        }


        Log.d("initAllTrainFeatures End");
        return trainFeatures;
    }
    /**
     * Worker that turns samples N_offset to N_offset + N_length - 1 into conv features. It writes
     * them both into the shared array and into the feature file at the same sample position.
     */
    private static class InitTrainFeaturesThread extends Thread {
        private int N_offset;
        private int N_length;
        private TensorFlowInferenceInterface inferenceInterface;
        private String convInputName;
        private String convOutputName;
        private float[] trainFeatures;
        /**
         * Set in run when an IOException occurs; initAllTrainFeatures reads it after join, which
         * makes the write visible.
         */
        private IOException failure;

        public InitTrainFeaturesThread(int N_offset, int N_length, String convModelFilename, String convInputName, String convOutputName, float[] trainFeatures) throws IOException {
            this.N_offset = N_offset;
            this.N_length = N_length;
            InputStream isConvModel = new FileInputStream(LPath.create(convModelFilename).toFile());
            this.inferenceInterface = new TensorFlowInferenceInterface(isConvModel);
            isConvModel.close();
            this.convInputName = convInputName;
            this.convOutputName = convOutputName;
            this.trainFeatures = trainFeatures;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            RandomAccessFile trainImagesFile = null;
            RandomAccessFile convFeaturesFile = null;
            try {
                // The feature file is opened in "rw" mode, so it is created when absent, and each
                // thread writes only its own byte range.
                trainImagesFile = new RandomAccessFile(LPath.create(TRAIN_IMAGES_FILE_NAME).toFile(), "r");
                convFeaturesFile = new RandomAccessFile(LPath.create(CONV_FEATURES_FILE_NAME).toFile(), "rw");

                FileChannel inChannel = trainImagesFile.getChannel();
                FileChannel outChannel = convFeaturesFile.getChannel();
                // each thread writes its own range of samples
                outChannel.position((long) N_offset * numIntermediateDimensions * 4);

                // One image is 224 * 224 * 3 = 150,528 floats, or 602,112 bytes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(W * H * RGB * 4);

                float[] floatBuffer = new float[W * H * RGB];
                float[] tempInputs = new float[numIntermediateDimensions];

                // Feature row i starts at byte i * numIntermediateDimensions * 4 in the output
                // file; for example, offset 20 with 1024 dimensions starts at byte 81,920.
                for (int i = N_offset; i < N_offset + N_length; i++) {
                    // Image i starts at byte i * 602,112; the last one, i = 159, starts at
                    // 95,735,808, still within int range.
                    int offset = i * W * H * RGB * 4;
                    // The channel shares its position with the RandomAccessFile, so this seek
                    // decides where the channel read starts.
                    trainImagesFile.seek(offset);
                    byteBuffer.clear();
                    inChannel.read(byteBuffer);
                    byteBuffer.rewind();
                    // A ByteBuffer defaults to big-endian order, so the image file must hold
                    // big-endian 32-bit floats.
                    byteBuffer.asFloatBuffer().get(floatBuffer);

                    inferenceInterface.feed(convInputName, floatBuffer, new long[]{1, W, H, RGB});
                    inferenceInterface.run(new String[]{convOutputName}, false);
                    inferenceInterface.fetch(convOutputName, tempInputs);

                    // The rows written here belong to this thread alone; the lock only orders
                    // access to the shared array.
                    synchronized (trainFeatures) {
                        for (int j = 0; j < numIntermediateDimensions; j++) {
                            trainFeatures[i * numIntermediateDimensions + j] = tempInputs[j];
                        }
                    }

                    // Putting into the float view leaves bb at position 0, so write sends all
                    // numIntermediateDimensions * 4 bytes big-endian. It advances outChannel to
                    // the next row in sample order.
                    ByteBuffer bb = ByteBuffer.allocate(tempInputs.length * 4);
                    FloatBuffer fb = bb.asFloatBuffer();
                    fb.put(tempInputs);
                    outChannel.write(bb);
                }
                Log.e(System.currentTimeMillis()-start);
            } catch (IOException e) {
                e.printStackTrace();
                failure = e;
            } finally {
                // the thread's own conv graph is used no more
                inferenceInterface.close();
                try {
                    if (trainImagesFile != null) {
                        trainImagesFile.close();
                    }
                    if (convFeaturesFile != null) {
                        convFeaturesFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Loads the train features saved in CONV_FEATURES
     */
    private float[] loadAllTrainFeatures() throws IOException {
        Log.d("loadAllTrainFeatures Begin");
        // Opened in "rw" mode, so a missing file is created empty; the read then fills nothing and
        // the returned features stay 0.
        RandomAccessFile convFeaturesFile = new RandomAccessFile(LPath.create(CONV_FEATURES_FILE_NAME).toFile(), "rw");
        FileChannel inChannel = convFeaturesFile.getChannel();

        // Reads all N rows in one go, for example 160 * 1024 * 4 = 655,360 bytes with 1024
        // dimensions, as the big-endian floats the worker threads wrote.
        ByteBuffer byteBuffer = ByteBuffer.allocate(N * numIntermediateDimensions * 4);
        float[] trainFeatures = new float[N * numIntermediateDimensions];

        convFeaturesFile.seek(0);
        byteBuffer.clear();
        inChannel.read(byteBuffer);
        byteBuffer.rewind();
        byteBuffer.asFloatBuffer().get(trainFeatures);

        convFeaturesFile.close();
        Log.d("loadAllTrainFeatures End");
        return trainFeatures;
    }

    /**
     * Reads the train labels, turns them into one-hot vectors and stores them to ONE_HOT_LABELS
     */
    private float[] initAllTrainLabels() throws IOException {
        Log.d("initAllTrainLabels Begin");

        // One-hot matrix of N rows by K columns. Line i of the label file holds sample i's class,
        // so a line "7" at i = 3 sets trainLabels[307] = 1.
        float[] trainLabels = new float[N * K];

        BufferedReader brTrainLabels = null;
        try {
            brTrainLabels = new BufferedReader(new FileReader(LPath.create(TRAIN_LABELS_FILE_NAME).toFile()));
            String line;
            int i = 0;
            while((line = brTrainLabels.readLine()) != null) {
                line = line.trim();
                // A line that is not an integer throws NumberFormatException. More than N lines,
                // or a label outside 0 to 99, throws ArrayIndexOutOfBoundsException.
                int sampleLabel = Integer.parseInt(line);
                trainLabels[i * K + sampleLabel] = 1.0f;
                i ++;
            }
        } finally {
            if(brTrainLabels != null) {
                try {
                    brTrainLabels.close();
                } catch (IOException ignored) {
                }
            }
        }

        Log.d("initAllTrainLabels End");

        // writeFloat writes 4 big-endian bytes per value, so the file holds 160 * 100 * 4 = 64,000
        // bytes in row order, the layout loadAllTrainLabels reads back.
        DataOutputStream oneHotLabelsFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(LPath.create(ONE_HOT_LABELS_FILE_NAME).toFile())));
        for (int i = 0; i < trainLabels.length; i++) {
            oneHotLabelsFile.writeFloat(trainLabels[i]);
        }
        oneHotLabelsFile.close();

        return trainLabels;
    }

    /**
     * Loads the one-hot train labels saved in ONE_HOT_LABELS
     */
    private float[] loadAllTrainLabels() throws IOException {
        Log.d("loadAllTrainLabels Begin");
        RandomAccessFile oneHotLabelsFile = new RandomAccessFile(LPath.create(ONE_HOT_LABELS_FILE_NAME).toFile(), "rw");
        FileChannel inChannel = oneHotLabelsFile.getChannel();

        // Reads the 64,000 bytes of the one-hot file as big-endian floats; a shorter or missing
        // file leaves the rest at 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(N * K * 4);
        float[] trainLabels = new float[N * K];

        oneHotLabelsFile.seek(0);
        byteBuffer.clear();
        inChannel.read(byteBuffer);
        byteBuffer.rewind();
        byteBuffer.asFloatBuffer().get(trainLabels);
        oneHotLabelsFile.close();
        Log.d("loadAllTrainLabels End");
        return trainLabels;
    }
    /**
     * Read {BATCH_SIZE} features starting from {iteration * BATCH_SIZE} from Train_Features and return them
     */
    private float[] getFeatureBatch(int iteration) {
        float[] trainingFeatures;
        // Batches 0 to 9 take 15 rows starting at row iteration * 15. Batch 10 takes everything
        // left, (160 - 150) = 10 rows.
        if (iteration < (int) (Math.ceil(N / (double) BATCH_SIZE) - 1.0)) {
            trainingFeatures = new float[BATCH_SIZE * numIntermediateDimensions];
        } else {
            trainingFeatures = new float[N * numIntermediateDimensions - iteration * BATCH_SIZE * numIntermediateDimensions];
        }
        for (int i = 0; i < trainingFeatures.length; i++) {
            trainingFeatures[i] = trainFeatures[iteration * BATCH_SIZE * numIntermediateDimensions + i];
        }
        return trainingFeatures;
    }

    /**
     * Read {BATCH_SIZE} labels starting from {iteration * BATCH_SIZE} from Train_Labels and return them
     */
    private float[] getLabelBatch(int iteration) {
        float[] trainingLabels;
        // Same split for labels: 15 * 100 = 1,500 floats per full batch, and 1,000 floats for
        // batch 10.
        if (iteration < (int) (Math.ceil(N / (double) BATCH_SIZE) - 1.0)) {
            trainingLabels = new float[BATCH_SIZE * K];
        } else {
            trainingLabels = new float[N * K - iteration * BATCH_SIZE * K];
        }
        for (int i = 0; i < trainingLabels.length; i++) {
            trainingLabels[i] = trainLabels[iteration * BATCH_SIZE * K + i];
        }
        return trainingLabels;
    }

    /**
     * Runs each of the testN images through the conv graph and stores its feature row in
     * testFeatures.
     */
    private void getAllTestFeatures() throws OptionalDataException, IOException {
        Log.d("readAllTestFeatures Begin");
        testFeatures = new float[testN * numIntermediateDimensions];

        Log.d("readFile Begin");
        Log.d("readFile End");
        Log.d("readAllTestFeatures End");


        Log.d("ModifyTestFeaturesToConvOutputs Begin");
        float[] tempInputs = new float[numIntermediateDimensions];

        Trace.beginSection("feed,run, fetch for conv. layers");
        // Reads a file named "features" in the external storage root, laid out like the training
        // image file as consecutive 602,112-byte big-endian images.
        RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "features"), "rw");
        FileChannel inChannel = file.getChannel();

        ByteBuffer byteBuffer = ByteBuffer.allocate(W * H * RGB * 4);
        float[] floatBuffer = new float[W * H * RGB];

        for (int i = 0; i < testN; i++) {
            int offset = i * W * H * RGB * 4;
            file.seek(offset);
            byteBuffer.clear();
            inChannel.read(byteBuffer);
            byteBuffer.rewind();
            byteBuffer.asFloatBuffer().get(floatBuffer);

            inferenceInterface.feed(convInputName, floatBuffer, new long[]{1, W, H, RGB});
            inferenceInterface.run(convOutputNames, false);
            inferenceInterface.fetch(convOutputName, tempInputs);

            for (int j = 0; j < numIntermediateDimensions; j++) {
                testFeatures[i * numIntermediateDimensions + j] = tempInputs[j];
            }
        }
        inChannel.close();
        file.close();
        Log.d("ModifyTestFeatuesToConvOutputs End");
    }

    /**
     * Builds one-hot rows in testLabels from the training label file; an IOException is swallowed,
     * leaving any unread rows at 0.
     */
    private void readTestingLabels() {
        Log.d("readTestingLabels Begin");
        testLabels = new float[N * K];
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(LPath.create(TRAIN_LABELS_FILE_NAME).toFile()));

            String line;
            int i = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int sampleLabel = Integer.parseInt(line);

                testLabels[i * K + sampleLabel] = 1.0f;
                i++;
            }
        } catch (IOException ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * Passes one image through the conv graph, feeds its features to the fc graph and fetches the
     * 1000 values of its "features" node.
     */
    private float[] generateFeatures(float[] image) {
        float[] tempInputs = new float[numIntermediateDimensions];
        float[] outputs = new float[1000];
        // Generate conv features
        inferenceInterface.feed(convInputName, image, new long[]{1, W, H, RGB});
        inferenceInterface.run(convOutputNames, false);
        inferenceInterface.fetch(convOutputName, tempInputs);

        trainingInterface.feed(fcInputName, tempInputs, new long[]{1, numIntermediateDimensions});
        trainingInterface.run(new String[]{"features"}, false);
        trainingInterface.fetch("features", outputs);

        return outputs;
    }
    public String getStatString() {
        return trainingInterface.getStatString();
    }
    /**
     * Releases both graph interfaces; begin and generateFeatures cannot run on this instance
     * afterwards.
     */
    public void close() {
        trainingInterface.close();
        inferenceInterface.close();
        testFeatures = null;
        testLabels = null;
    }
}
