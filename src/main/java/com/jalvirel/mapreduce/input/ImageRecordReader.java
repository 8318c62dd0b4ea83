package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.IntPairWritable;
import com.jalvirel.util.graphics.BlockMeta;
import com.jalvirel.util.graphics.ImageUtil;
import com.jalvirel.util.graphics.ImageWrapper;
import com.jalvirel.util.graphics.ImageWritable;

import java.io.IOException;
import java.util.LinkedList;

/**
 * 한 장의 image를 입력으로 받는 경우.
 * Input Split의 Block 단위로 읽은 후 Map Function에 전달한다.
 */
public class ImageRecordReader extends RecordReader<IntPairWritable, ImageWritable> {
	
	/**
	 * length of block side
	 * This parameter is related to efficiency and memory
	 */
	private static int MAX_BLOCK_WIDTH = 2000;
	private static int MAX_BLOCK_HEIGHT = 1000;
	
	private IntPairWritable key = new IntPairWritable();
	private ImageWritable value = new ImageWritable();
	private ImageWrapper image;
	private LinkedList<BlockMeta> blockMetas;
	
	public ImageRecordReader(DaemonContext daemonContext, JobContext jobContext, InputSplit inputSplit) {
		super(daemonContext, jobContext);
	
		// 최초 image를 사각형 포맷으로 메모리에 로딩한다.
		image = ImageUtil.decodeFile(inputSplit.finalAccessPath.getAbsolutePath());
		
		// 블록의 개수 중 width 단위의 개수 계산
		int numColBlocks = (int) Math.ceil( (double) image.getWidth() / (double) MAX_BLOCK_WIDTH);
		// 블록의 개수 중 height 단위의 개수 계산
		int numRowBlocks = (int) Math.ceil( (double) image.getHeight() / (double) MAX_BLOCK_HEIGHT);
		
		// 데이터셋 파일의 모든 블록에 대해 처리한다.
		// For example, width 4501 gives ceil(4501/2000) = 3 columns of 1500, 1500 and 1501.
		blockMetas = BlockMeta.grid(image.getWidth(), image.getHeight(), numRowBlocks, numColBlocks);
	
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		if (blockMetas.isEmpty())
			return false;
		// poll removes the block, so each block is returned exactly once and the reader runs dry
		// after numRowBlocks * numColBlocks calls.
		BlockMeta blockMeta = blockMetas.poll();
		ImageWrapper blockBitmap = image.crop(blockMeta.x, blockMeta.y, blockMeta.width, blockMeta.height);
		// the key is the block's position in the image
		key.set(blockMeta.x, blockMeta.y);
		// The same ImageWritable is refilled on every call. A caller that keeps it across calls
		// sees only the latest block.
		value.set(blockBitmap);
		return true;
	}

	@Override
	public IntPairWritable getCurrentKey() {
		return key;
	}

	@Override
	public ImageWritable getCurrentValue() {
		return value;
	}

	@Override
	public synchronized void close() throws IOException {
	}

}
