/*
 * Worker thread that drains a shared queue of block rectangles. For each block it crops the shared
 * image, compresses the crop and appends a length-prefixed record to a shared stream. Cropping and
 * writing lock the image and the stream, while compression runs unlocked, so with several workers
 * the records come out in completion order. Each record holds a 4-byte size, then optionally the
 * block's width and height, then the compressed bytes.
 */
package com.jalvirel.util.graphics;

import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.HandyThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageCompressor extends HandyThread {

	public static enum ImageCompressFormat {
		PNG, JPEG
	}
	
	private ImageWrapper image;
	private ConcurrentLinkedQueue<BlockMeta> blockMetas;
	
	private ImageCompressFormat imageCompressFormat;
	private int qualityPercent;
	/**
	 * When true, each record carries the block's width and height after the size.
	 */
	private boolean sizeHeaderExists;
	
	private OutputStream os;
	
	public ImageCompressor(ImageWrapper image, ConcurrentLinkedQueue<BlockMeta> blockMetas, ImageCompressFormat imageCompressFormat, int qualityPercent, boolean sizeHeaderExists, OutputStream os) {
		super(ImageCompressor.class.getSimpleName());
		
		this.image = image;
		this.blockMetas = blockMetas;
		this.imageCompressFormat = imageCompressFormat;
		this.qualityPercent = qualityPercent;
		this.sizeHeaderExists = sizeHeaderExists;
		this.os = os;
	}

	@Override
	protected void onRunning() throws IOException, InterruptedException {
		while (true) {
			if (blockMetas.isEmpty())
				break;
			
			// Another worker can take the last block between isEmpty and poll, so a null here ends
			// the loop.
			BlockMeta blockMeta = blockMetas.poll();
			// 다른 스레드가 마지막 블록을 먼저 가져갔을 수 있다.
			if (blockMeta == null)
				break;
			
			/////////////////////////////////////////////////////
			// 이미지를 원본에서 생성한다.
			// 프로세스 전체에서 이미지는 하나이므로 lock이 필요하다.
			ImageWrapper blockBitmap;
			synchronized (image) {
				blockBitmap = image.crop(blockMeta.x, blockMeta.y, blockMeta.width, blockMeta.height);
			}
			
			/////////////////////////////////////////////////////
			// 이미지를 압축한다.
			// 메모리 배열 출력 스트림 방식
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			blockBitmap.compress(imageCompressFormat, qualityPercent, baos);
			byte[] compressedBlockBytes = baos.toByteArray();
			
			// 4바이트(헤더) + 가변(이미지)
			// 이미지에서 추출되는 크기가 가장 앞에 저장된다.
			int dataSize = compressedBlockBytes.length;
			if (sizeHeaderExists) {
				// The size counts the 8 width and height bytes but not its own 4. For example,
				// 1000 compressed bytes give a size of 1008 and a 1012-byte record.
				dataSize += 8;
			}
			
			// Holding the stream lock across all writes keeps one record's header and body
			// contiguous.
			synchronized (os) {
				os.write(ByteUtil.intToBytes(dataSize), 0, 4);
				if (sizeHeaderExists) {
					os.write(ByteUtil.intToBytes(blockMeta.width), 0, 4);
					os.write(ByteUtil.intToBytes(blockMeta.height), 0, 4);
				}
				os.write(compressedBlockBytes, 0, compressedBlockBytes.length);
			}
		}
	}
	
	protected byte[] uncompress(byte[] compressedBytes) throws IOException {
		// 현재는 압축 해제 없이 입력을 그대로 반환한다.
		return compressedBytes;
	}

}
