/*
 * Picks an image backend once, at class load. If android.app.Activity can be loaded it uses
 * AndroidImageUtil, otherwise JavaImageUtil. The static decode methods forward to that instance.
 * toPrefixedBlockBytes decodes a file, splits it into a block grid and has ImageCompressor threads
 * write every block into one byte array.
 */
package com.jalvirel.util.graphics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ImageUtil {
	
	private static ImageUtil imageUtil;
	static {
		try {
			Class.forName("android.app.Activity");
			imageUtil = new AndroidImageUtil();
		} catch (ClassNotFoundException e) {
			imageUtil = new JavaImageUtil();
		}
	}
	
	public static ImageWrapper decodeByteArray(byte[] data, int offset, int length) {
		return imageUtil.internalDecodeByteArray(data, offset, length);
	}
	public abstract ImageWrapper internalDecodeByteArray(byte[] data, int offset, int length); 
	
	public static ImageWrapper decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
		return imageUtil.internalDecodeSampledBitmapFromFile(filePath, reqWidth, reqHeight);
	}
	public abstract ImageWrapper internalDecodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight); 

	public static ImageWrapper decodeFile(String filePath) {
		return imageUtil.internalDecodeFile(filePath);
	}
	public abstract ImageWrapper internalDecodeFile(String filePath); 
	
	
	/**
	 * With one thread the records follow the queue order from BlockMeta.grid. With more, they
	 * follow completion order. A numThreads of zero starts no worker and returns an empty array.
	 */
	public static byte[] toPrefixedBlockBytes(
			String filePath, 
			int numRowBlocks, int numColBlocks, 
			int numThreads, 
			ImageCompressor.ImageCompressFormat compressFormat, int qualityPercent, 
			boolean sizeHeaderExists) {
		
		/////////////////////////////////////////////////////
		// 최초 image를 사각형 포맷으로 메모리에 로딩한다.
		ImageWrapper image = decodeFile(filePath);
		
		/////////////////////////////////////////////////////
		// 데이터셋 파일의 모든 블록에 대해 처리한다.
		ConcurrentLinkedQueue<BlockMeta> blockMetas = new ConcurrentLinkedQueue<BlockMeta>(
				BlockMeta.grid(image.getWidth(), image.getHeight(), numRowBlocks, numColBlocks));
		
		/////////////////////////////////////////////////////
		// 이미지를 압축한다.

		ByteArrayOutputStream baos = 
				new ByteArrayOutputStream();
		ImageCompressor[] compressors = new ImageCompressor[numThreads];
		for (int i=0; i<numThreads; i++) {
			compressors[i] = new ImageCompressor(image, blockMetas, compressFormat, qualityPercent, sizeHeaderExists, baos);
			compressors[i].start();
		}
		// Waits for every worker so the stream holds all records before it is read.
		for (ImageCompressor compressor : compressors) {
			compressor.waitForCompletion();
		}
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return baos.toByteArray();
	}
}
