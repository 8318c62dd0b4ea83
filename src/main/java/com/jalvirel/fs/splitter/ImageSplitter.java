package com.jalvirel.fs.splitter;

import com.cappuccino.log.Log;
import com.jalvirel.environment.LPath;
import com.jalvirel.util.graphics.BlockMeta;
import com.jalvirel.util.graphics.ImageCompressor;
import com.jalvirel.util.graphics.ImageUtil;
import com.jalvirel.util.graphics.ImageWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class ImageSplitter extends Splitter {
	private byte[] data;
	
	public ImageSplitter(LPath lPath, int numDevices, int numSlotsPerDevice) {
		super(numDevices * numSlotsPerDevice);
		ImageWrapper image = ImageUtil.decodeFile(lPath.getAbsolutePath());
		
		int numColBlocks = numDevices;
		int numRowBlocks = numSlotsPerDevice;
		
		/* BlockMeta 생성 */
		// Blocks are queued row by row, so block k sits at row k / numColBlocks, column k %
		// numColBlocks. The first block has the floored block size.
		LinkedList<BlockMeta> blockMetas = BlockMeta.grid(image.getWidth(), image.getHeight(), numRowBlocks, numColBlocks);
		Log.e(numColBlocks+" "+numRowBlocks+" "+blockMetas.peek().width+" "+blockMetas.peek().height);
		
		/* 블록 별 이미지를 잘라 JPEG로 압축한 뒤 byteData로 이어 붙임 */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int cutIndex = 1;
		while (!blockMetas.isEmpty()) {
			BlockMeta blockMeta = blockMetas.poll();
			
			/* 블록 영역만큼 잘라낸 이미지 */
			ImageWrapper blockBitmap = image.crop(blockMeta.x, blockMeta.y, blockMeta.width, blockMeta.height);
			
			try {
				blockBitmap.compress(ImageCompressor.ImageCompressFormat.JPEG, 100, baos);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// byteCuts[k] holds the stream length after the k-th block, which is where that
			// block's JPEG bytes end. A failed compress still records a cut.
			this.byteCuts[cutIndex++] = baos.size();
		}
		
		/* 전체 byteData의 길이가 0이면 알고리즘 매개변수들의 설정이 잘못된 것임 */
		data = baos.toByteArray();
		int numTotalBytes = data.length;
		if (numTotalBytes <= 0) {
			throw new IllegalStateException("파일 ("+lPath.getRelativePath()+") 길이 : "+data.length);
		}
	}

	/* Getters */
	public byte[] getData() {
		return data;
	}
}
