/*
 * Handles the master-side image metadata requests: it generates new image ids, deletes an image's
 * id by file path, and looks up metadata by id. The id-to-meta map lives only in a local file, and
 * every handler step reopens it through MetadataUtil, changes it and saves it back, so the file is
 * the whole shared state. Every request is answered with an ack to the sender's reply host
 * carrying an RpcReturn, except when a handler throws.
 */
package com.jalvirel.image_db;

import android.annotation.SuppressLint;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.message.external.ImageDbMsgType;
import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.MetadataUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ImageDbManager extends MasterMsgHandler {
	/**
	 * Configuration keys whose default values are registered in the constructor.
	 */
	public static final String CONF_FEATURE_DB_FILE_NAME 		= "CONF_FEATURE_DB_FILE_NAME";
	public static final String CONF_IMAGE_ID_TO_META_FILE_NAME 	= "CONF_IMAGE_ID_TO_META_FILE_NAME";
	
	private static final String FEATURE_DB_FILE_NAME 		= "FEATURE_DB";
	private static final String IMAGE_ID_TO_META_FILE_NAME 	= "IMAGE_ID_TO_META";
	
	private MetadataUtil.MetadataInitializer metadataInitializer;
	private DPath dFeatureDbPath;
	private File metadataFile;
	
	public ImageDbManager(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
		
		// The initializer wraps an empty HashMap, which is handed to MetadataUtil.open together
		// with the metadata file on each request.
		this.metadataInitializer = new MetadataUtil.MetadataInitializer(new HashMap<Integer, Object>());
		this.dFeatureDbPath = DPath.create(FEATURE_DB_FILE_NAME);
		// The feature DB path goes back to requesters in every success reply, while the id-to-meta
		// map is kept in a File made from DLPath.
		this.metadataFile = DLPath.create(IMAGE_ID_TO_META_FILE_NAME).toFile();
		
		/* 환경설정 기본값 지정 */
		daemonContext.setDefaultValue(CONF_FEATURE_DB_FILE_NAME, FEATURE_DB_FILE_NAME);
		daemonContext.setDefaultValue(CONF_IMAGE_ID_TO_META_FILE_NAME, IMAGE_ID_TO_META_FILE_NAME);
	}
	
	@Override
	protected void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == ImageDbMsgType.IMAGE_DB_MANAGER_REQ_GENERATE_ID) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			// Index 0 is the path and index 1 the host address, the same order DImageDbInserter
			// builds its RpcParams in.
			String filePath 	 = (String) rp.get(0);
			String fileHostAddr = (String) rp.get(1);
			
			// This throws instead of acking, so the requester gets no reply for a request with a
			// missing value.
			if (filePath == null || fileHostAddr == null) {
				throw new IllegalStateException(filePath + " " + fileHostAddr);
			}
			
			int newImageId = generateId();
			Log.d(filePath + " 파일에 대한 새로운 ID : " + newImageId);
			
			/* 이미지 메타데이터 ImageMeta를 imageId를 key로서 Map에 저장 */
			RpcReturn rr = saveNewImageMeta(newImageId, filePath, fileHostAddr);
			
			ack(msg.getReplyHostId(), ImageDbMsgType.D_IMAGE_DB_INSERTER_ACK_GENERATE_ID, rr);
		} else if (msg.getType() == ImageDbMsgType.IMAGE_DB_MANAGER_REQ_DELETE_ID) {
			// The delete request carries the bare path string, not RpcParams.
			String filePath = (String) msg.getDataObj();
			
			RpcReturn rr = deleteImageMeta(filePath);
			
			ack(msg.getReplyHostId(), ImageDbMsgType.D_IMAGE_DB_DELETER_ACK_DELETE_ID, rr);
		} else if (msg.getType() == ImageDbMsgType.IMAGE_DB_MANAGER_REQ_GET_IMAGE_META) {
			// The unboxing cast throws if the message carries no Integer.
			int imageId = (Integer) msg.getDataObj();
			
			RpcReturn rr = getImageMeta(imageId);
			
			ack(msg.getReplyHostId(), ImageDbMsgType.D_IMAGE_DB_THUMBNAIL_GETTER_ACK_GET_IMAGE_META, rr);
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}

	/* 
	 * 유틸메서드들
	 */
	
	private static long lastIdMillis;
	
	/**
	 * Being static and synchronized, the counter is shared by every instance in the process, so
	 * two concurrent requests cannot get the same value; while lastIdMillis is 0, the first call
	 * returns the current time.
	 */
	private static synchronized int generateId() {
		// Keeps only the low 32 bits of the current time in milliseconds, so the id can be
		// negative. A request in the same millisecond as the last one takes the next millisecond.
		lastIdMillis = Math.max(System.currentTimeMillis(), lastIdMillis + 1);
		return (int) lastIdMillis;
	}
	
	/**
	 * newImageId를 key로 하고, 그에 대응되는 ImageMeta를 value로 하는 HashMap을 로컬에 객체파일로서 저장
	 */
	@SuppressWarnings("unchecked")
	private RpcReturn saveNewImageMeta(int newImageId, String filePath, String fileHostAddr) {
		// The map is read from the file on each call and is not cached, so a save that fails
		// leaves the file as it was.
		HashMap<Integer, ImageMeta> imageId2Meta = (HashMap<Integer, ImageMeta>) MetadataUtil.open(metadataFile, metadataInitializer);
		if (imageId2Meta == null) {
			return RpcReturn.failure("메타데이터 열기 실패");
		}
		
		ImageMeta imageMeta = new ImageMeta(filePath, fileHostAddr);
		imageId2Meta.put(newImageId, imageMeta);
		
		if (MetadataUtil.save(metadataFile, imageId2Meta) == false) {
			return RpcReturn.failure("메타데이터 저장 실패");
		}
		
		// On success, index 0 holds the new id and index 1 the feature DB path, which is the order
		// DImageDbInserter reads them in.
		return RpcReturn.success(newImageId, dFeatureDbPath);
	}
	
	@SuppressWarnings("unchecked")
	private RpcReturn deleteImageMeta(String filePath) {
		HashMap<Integer, ImageMeta> imageId2Meta = (HashMap<Integer, ImageMeta>) MetadataUtil.open(metadataFile, metadataInitializer);
		if (imageId2Meta == null) {
			return RpcReturn.failure("메타데이터 열기 실패");
		}
		
		int deletedImageId = -1;
		// The scan is linear over all entries because the map is keyed by id, not by path.
		for (Map.Entry<Integer, ImageMeta> imageIdAndMeta : imageId2Meta.entrySet()) {
			if (filePath.equals(imageIdAndMeta.getValue().filePath)) {
				deletedImageId = imageIdAndMeta.getKey();
				// The loop breaks right after remove, so the iterator never advances over the
				// changed map, and only the first entry with a matching path is removed.
				imageId2Meta.remove(deletedImageId);
				break;
			}
		}
		if (deletedImageId == -1) {
			return RpcReturn.failure("해당 파일 정보 없음 : " + filePath);
		}
		
		if (MetadataUtil.save(metadataFile, imageId2Meta) == false) {
			return RpcReturn.failure("메타데이터 저장 실패");
		}
		
		return RpcReturn.success(deletedImageId, dFeatureDbPath);
	}
	
	@SuppressWarnings("unchecked")
	public RpcReturn getImageMeta(int imageId) {
		HashMap<Integer, ImageMeta> imageId2Meta = (HashMap<Integer, ImageMeta>) MetadataUtil.open(metadataFile, metadataInitializer);
		if (imageId2Meta == null) {
			return RpcReturn.failure("메타데이터 열기 실패");
		}
		// An id with no entry still returns success, with null as its value.
		return RpcReturn.success(imageId2Meta.get(imageId));
	}
}
