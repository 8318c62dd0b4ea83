/*
 * Deletes an image from the database in two requests to the master host. First it asks the manager
 * to remove the metadata for the file path, which returns the image id and the feature DB path;
 * then it asks the name node to delete that image's feature record, passing the record length
 * given at start. The completion result is false if either step fails and true once the feature
 * delete succeeds, and the handler exits after the last reply.
 */
package com.jalvirel.image_db.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.message.external.ImageDbMsgType;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;

public class DImageDbDeleter extends InitMsgHandler {
	/* 파라미터 */
	private String filePath;
	private int lenRecord;
	
	public DImageDbDeleter(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	@Override
	public void start() {
		// Callers must use start with parameters, so that the fields are set before super.start.
		throw new UnsupportedOperationException();
	}
	
	public void start(String filePath, int lenRecord) {
		/* 파라미터 초기화 */
		this.filePath = filePath;
		this.lenRecord = lenRecord;
		
		super.start();
	}

	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		
		// Sends the bare path, which matches the manager's String cast.
		req(ch.getMasterHostId(), ImageDbMsgType.IMAGE_DB_MANAGER_REQ_DELETE_ID, filePath);
	}
	
	@Override
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == ImageDbMsgType.D_IMAGE_DB_DELETER_ACK_DELETE_ID) {
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			if (rr.succeeded) {
				// Indexes 0 and 1 follow the order of ImageDbManager's success reply.
				int imageId = (Integer) rr.get(0);
				DPath dFeatureDbPath = (DPath) rr.get(1);
				
				/* 네임노드로 피처DB 지우기 요청 */
				RpcParams rp = RpcParams.create(imageId, dFeatureDbPath, this.lenRecord);
				
				// The id, the feature DB path and lenRecord go in that order; the handler stays
				// alive until the delete-feature ack arrives.
				req(ch.getMasterHostId(), ImageDbMsgType.IMAGE_DB_NAME_NODE_REQ_DELETE_FEATURE, rp);
			} else {
				Log.e("실패 : "+rr.getMsg());
				
				/* 알고리즘 결과값 설정 */
				setCompletionResult(false);
				
				/* 알고리즘 종료 */
				exit();
			}
		} else if (msg.getType() == ImageDbMsgType.D_IMAGE_DB_DELETER_ACK_DELETE_FEATURE) {
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			if (rr.succeeded) {
				Log.i(rr.getMsg());
				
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
