/*
 * Runs one training step per map task. setup builds a TensorflowTrainer from the model and node
 * names. It starts fresh on the first epoch, or else from the averaged weight bytes written by the
 * previous reduce. map then trains for the configured number of inner iterations and emits the
 * resulting weight bytes under the record key.
 */
package com.jalvirel.demo.image_ir.cnn;

import static com.jalvirel.demo.image_ir.cnn.CnnMobilenetTrainConst.*;

import com.cappuccino.log.Log;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.writable.LongWritable;

import java.io.IOException;

public class CnnMobilenetTrainMapper extends Mapper<LongWritable, LongWritable, LongWritable, UnsafeText> {

	private TensorflowTrainer trainer;
	private int numInnerIterations;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		DPath dOutputFilePath = (DPath) context.getCacheObject(0);
		numInnerIterations = (int) context.getCacheObject(1);

		// A null cached path means no epoch has run yet, so there are no weights to load.
		boolean first = dOutputFilePath == null;
		byte[] avgCombinedWeightsBytes = null;

		if (first == false) {
			// The previous output is read from the first local split path of that file.
			DLPath dlOutputPath = dOutputFilePath.getDLSplitPaths(context.getDaemonContext()).get(0);
			avgCombinedWeightsBytes = Lfs.get().read(dlOutputPath);
		}

		trainer = TensorflowTrainer.create(

				CONV_MODEL_FILE_NAME, 
				FC_MODEL_FILE_NAME, 
					
				FC_INIT_NAME, 
				FC_COST_NAME, 
				FC_TRAIN_NAME, 
				FC_INPUT_NAME, 
				FC_LABEL_NAME, 
				
				CONV_INPUT_NAME, 
				CONV_OUTPUT_NAME,
				
				TEST_NAME, 

				first, 
				avgCombinedWeightsBytes);
	}

	@Override
	protected void map(LongWritable key, LongWritable value, Context context) throws IOException, InterruptedException {
		long beginStart = System.currentTimeMillis();
		byte[] combinedWeightsBytes = trainer.begin(numInnerIterations);
		Log.e("Map Time: " + (System.currentTimeMillis() - beginStart));

		// Every mapper gets key 0 from the dummy reader, so one reduce call receives the weights
		// of all mappers.
		context.write(key, new UnsafeText(combinedWeightsBytes));
	}

}
