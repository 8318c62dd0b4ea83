/*
 * Inserts one image's feature into the image database. The master manager first records the file
 * path and host and replies with a new image id and the feature DB path. The feature is then
 * serialized with that id and appended to the feature DB by a DAppender, after which the
 * completion result is set and the handler exits. The parameters must come through start(filePath,
 * fileHostAddr, feature), because the no-argument start throws.
 */
package com.jalvirel.image_db.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.ImageIrUtil;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.operator.DAppender;
import com.jalvirel.message.external.ImageDbMsgType;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;

public class DImageDbInserter extends InitMsgHandler {
	private static final int REPLICATION_FACTOR = 2;
	/**
	 * This is 500 * 1024 = 512000 bytes; it is both the size cap for a single record and the merge
	 * limit passed to the appender.
	 */
	private static final int MERGE_LIMIT_LENGTH = 500 * 1024;

	/* 파라미터 */
	private String filePath;
	private String fileHostAddr;
	private Feature feature;

	public DImageDbInserter(String threadName, DaemonContext daemonContext,
			short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	@Override
	public void start() {
		throw new UnsupportedOperationException();
	}
	
	public void start(String filePath, String fileHostAddr, Feature feature) {
		/* 파라미터 초기화 */
		this.filePath 	 = filePath;
		this.fileHostAddr = fileHostAddr;
		this.feature 	 = feature;
		
		// The check runs before super.start, so a missing value stops the handler before any
		// request is sent.
		if (filePath == null || fileHostAddr == null) {
			throw new IllegalStateException(filePath + " " + fileHostAddr);
		}
		
		super.start();
	}

	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		
		RpcParams rp = RpcParams.create(filePath, fileHostAddr);
		// The path and host address are read back at indexes 0 and 1 by ImageDbManager.
		req(ch.getMasterHostId(), ImageDbMsgType.IMAGE_DB_MANAGER_REQ_GENERATE_ID, rp);
	}
	
	@Override
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == ImageDbMsgType.D_IMAGE_DB_INSERTER_ACK_GENERATE_ID) {
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			if (rr.succeeded) {
				int newImageId = (Integer) rr.get(0);
				DPath dFeatureDbPath = (DPath) rr.get(1);
				
				byte[] featureRecordBytes = ImageIrUtil.serializeFeatureRecord(newImageId, feature);
				long newSplitLength = featureRecordBytes.length;
				
				// For example, a 614400-byte record exceeds 512000 and throws; by then the manager
				// has already saved the metadata for this id.
				if (newSplitLength > MERGE_LIMIT_LENGTH) {
					throw new IllegalStateException("data length : " + newSplitLength
							+ " / mergeLimitLength : " + MERGE_LIMIT_LENGTH);
				}
				
				DAppender appender = daemonContext.createMsgHandler(DAppender.class);
				// The new split length is the record's own byte count.
				appender.start(featureRecordBytes, dFeatureDbPath, REPLICATION_FACTOR, MERGE_LIMIT_LENGTH, newSplitLength);
				// This blocks the handler until the appender completes, so exit runs only after
				// the append.
				appender.waitForCompletion();
				
				
				/* 알고리즘 결과값 설정 */
				setCompletionResult(true);
			} else {
				Log.e("실패 : "+rr.getMsg());
				
				/* 알고리즘 결과값 설정 */
				setCompletionResult(false);
			}
				
			/* 알고리즘 종료 */
			exit();
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
}
