/*
 * Deletes one image's feature records from a local split file on request and acks the outcome to
 * the master host; other messages go to DataNode. The split is a run of fixed-size records, each a
 * 4-byte image id and lenRecord−4 feature bytes; every record whose id differs is copied into
 * memory, that copy overwrites the split, and the ids before and after are logged.
 */
package com.jalvirel.fs;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.message.external.ImageDbMsgType;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageDbDataNode extends DataNode {
	
	public ImageDbDataNode(String threadName, DaemonContext daemonContext, short instanceId, IDfsListener dfsListener) {
		super(threadName, daemonContext, instanceId, dfsListener);
	}

	@Override
	protected void handleMessage(Msg msg) {
		if (msg.getType() == ImageDbMsgType.IMAGE_DB_DATA_NODE_REL_DELETE_FEATURE) {
			RpcParams rpcParams = (RpcParams) msg.getDataObj();
			int queryImageId = (Integer) rpcParams.get(0);
			DSplit foundDSplit = (DSplit) rpcParams.get(1);
			int lenRecord = (Integer) rpcParams.get(2);
			
			RpcReturn rpcReturn = deleteFeature(queryImageId, foundDSplit, lenRecord);
			
			ack(ch.getMasterHostId(), ImageDbMsgType.IMAGE_DB_NAME_NODE_ACK_DELETE_FEATURE, rpcReturn);
		} else {
			super.handleMessage(msg);
		}
	}

	private RpcReturn deleteFeature(int queryImageId, DSplit foundDSplit, int lenRecord) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] idBuffer = new byte[4];
		// lenRecord must be at least 4, or this size is negative.
		byte[] featureBuffer = new byte[lenRecord - 4];
		
		int idOffset = 0;
		DLPath lFoundDSplitPath = DLPath.create(foundDSplit.getSplitFileName());
		File foundDSplitFile = lFoundDSplitPath.toFile();
		String beforeImageIds = "";
		long beforeLenData = 0;
		long afterLenData = 0;
		
		try (RandomAccessFile raf = new RandomAccessFile(foundDSplitFile, "rw")) {
			while (true) {
				// Seeking to each record's start on every pass skips the feature bytes of records
				// that are not copied.
				raf.seek(idOffset);
				
				try {
					// read imageId
					raf.readFully(idBuffer);
				} catch (EOFException e) {
					// Only a short id read ends the scan; a feature cut short throws EOFException
					// from the read below, which the outer IOException handler turns into a
					// failure.
					break;
				}

				idOffset += lenRecord;
				
				int curImageId = ByteUtil.bytesToInt(idBuffer);
				beforeImageIds += curImageId + " ";
				// Example: lenRecord 12 and ids 5,7,5 with query 5 give 36 bytes before and 12
				// bytes after, holding only id 7.
				beforeLenData += lenRecord;
				
				if (queryImageId != curImageId) {
					raf.readFully(featureBuffer);
					
					baos.write(idBuffer);
					baos.write(featureBuffer);
					
					afterLenData += lenRecord;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return RpcReturn.failure("파일을 찾을 수 없음");
		} catch (IOException e) {
			e.printStackTrace();
			return RpcReturn.failure("IOException 발생");
		}
		
		byte[] newDSplitBytes = baos.toByteArray();
		
		// The file is opened read-only in effect and rewritten only here, after a full scan, so a
		// failed scan leaves it unchanged.
		Lfs.get().write(lFoundDSplitPath, newDSplitBytes, false);
		
		String afterImageIds = "";
		byte[] fourBytes = new byte[4];
		
		// Ids are read back from the copy at each record step only for the AFTER log line.
		for (int offset = 0; offset < newDSplitBytes.length; offset += lenRecord) {
			System.arraycopy(newDSplitBytes, offset, fourBytes, 0, 4);
			afterImageIds += ByteUtil.bytesToInt(fourBytes) + " ";
		}
		
		Log.d("BEFORE 이미지 ID 목록 : " + beforeImageIds + " / " + beforeLenData + " bytes");
		Log.d("AFTER 이미지 ID 목록 : " + afterImageIds + " / " + afterLenData + " bytes");
		
		return RpcReturn.success();
	}
}
