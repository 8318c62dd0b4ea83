/*
 * Lists the image-DB message types. Each binds a destination, a sequence kind (REQ, ACK or REL), a
 * predicate and a structure type. Destinations mix the shared ones from MsgType.MsgDstType with
 * the four image-DB ones nested here, which ImageDbMsgRouter dispatches on. The static initializer
 * registers all constants with MsgTypeUtil when the class loads.
 */
package com.jalvirel.message.external;

public enum ImageDbMsgType implements IMsgType {
	
	////////////////
	// DAEMON //
	////////////////
	// 최초 단계

	IMAGE_DB_DAEMON_REQ_GET_THUMBNAIL(MsgType.MsgDstType.DAEMON, MsgSeqType.REQ, ImageDbMsgPredicate.GET_THUMBNAIL, MsgStructType.TYPE1), 
	
	///////////////////
	// NAME NODE //
	///////////////////
	// 명령 단계
	IMAGE_DB_NAME_NODE_REQ_DELETE_FEATURE(MsgType.MsgDstType.NAME_NODE, MsgSeqType.REQ, ImageDbMsgPredicate.DELETE_FEATURE, MsgStructType.TYPE1), 
	// 확인 단계
	IMAGE_DB_NAME_NODE_ACK_DELETE_FEATURE(MsgType.MsgDstType.NAME_NODE, MsgSeqType.ACK, ImageDbMsgPredicate.DELETE_FEATURE, MsgStructType.TYPE1), 
	
	///////////////////
	// DATA NODE //
	///////////////////
	// 명령 단계
	IMAGE_DB_DATA_NODE_REL_DELETE_FEATURE(MsgType.MsgDstType.DATA_NODE, MsgSeqType.REL, ImageDbMsgPredicate.DELETE_FEATURE, MsgStructType.TYPE1), 
	
	///////////////////////////
	// IMAGE DB MANAGER //
	///////////////////////////
	// 명령 단계
	IMAGE_DB_MANAGER_REQ_GENERATE_ID(ImageDbMsgDstType.IMAGE_DB_MANAGER, MsgSeqType.REQ, ImageDbMsgPredicate.GENERATE_ID, MsgStructType.TYPE1), 
	IMAGE_DB_MANAGER_REQ_DELETE_ID(ImageDbMsgDstType.IMAGE_DB_MANAGER, MsgSeqType.REQ, ImageDbMsgPredicate.DELETE_ID, MsgStructType.TYPE1),
	IMAGE_DB_MANAGER_REQ_GET_IMAGE_META(ImageDbMsgDstType.IMAGE_DB_MANAGER, MsgSeqType.REQ, ImageDbMsgPredicate.GET_IMAGE_META, MsgStructType.TYPE1), 
	
	///////////////////////////////
	// D_IMAGE_DB_INSERTER //
	///////////////////////////////
	// 확인 단계
	D_IMAGE_DB_INSERTER_ACK_GENERATE_ID(ImageDbMsgDstType.D_IMAGE_DB_INSERTER, MsgSeqType.ACK, ImageDbMsgPredicate.GENERATE_ID, MsgStructType.TYPE1), 
	
	//////////////////////////////
	// D_IMAGE_DB_DELETER //
	//////////////////////////////
	// 확인 단계
	D_IMAGE_DB_DELETER_ACK_DELETE_ID(ImageDbMsgDstType.D_IMAGE_DB_DELETER, MsgSeqType.ACK, ImageDbMsgPredicate.DELETE_ID, MsgStructType.TYPE1),
	D_IMAGE_DB_DELETER_ACK_DELETE_FEATURE(ImageDbMsgDstType.D_IMAGE_DB_DELETER, MsgSeqType.ACK, ImageDbMsgPredicate.DELETE_FEATURE, MsgStructType.TYPE1), 

	/////////////////////////////////////////
	// D_IMAGE_DB_THUMBNAIL_GETTER //
	/////////////////////////////////////////
	// 확인 단계
	D_IMAGE_DB_THUMBNAIL_GETTER_ACK_GET_IMAGE_META(ImageDbMsgDstType.D_IMAGE_DB_THUMBNAIL_GETTER, MsgSeqType.ACK, ImageDbMsgPredicate.GET_IMAGE_META, MsgStructType.TYPE1), 
	/**
	 * Every constant uses MsgStructType.TYPE1, so toString never appends a structure suffix for
	 * them.
	 */
	D_IMAGE_DB_THUMBNAIL_GETTER_ACK_GET_THUMBNAIL(ImageDbMsgDstType.D_IMAGE_DB_THUMBNAIL_GETTER, MsgSeqType.ACK, ImageDbMsgPredicate.GET_THUMBNAIL, MsgStructType.TYPE1);

	// 클래스 로딩
	static { MsgTypeUtil.register(ImageDbMsgType.values()); }
	
	/**
	 * Typed as the interface so one field can hold either a shared destination or an
	 * ImageDbMsgDstType.
	 */
	public final IMsgDstType msgDstType;
	public final MsgSeqType msgSeqType;
	public final ImageDbMsgPredicate msgPredicate;
	public final MsgStructType msgStructType;
	
	/**
	 * Destinations owned by the image DB. ImageDbMsgRouter compares against these by identity to
	 * pick a handler.
	 */
	public enum ImageDbMsgDstType implements IMsgDstType {
		IMAGE_DB_MANAGER, 
		D_IMAGE_DB_INSERTER,
		D_IMAGE_DB_DELETER,
		D_IMAGE_DB_THUMBNAIL_GETTER;
	}
	
	/**
	 * One predicate pairs a request with its answer. For example, GENERATE_ID goes out as
	 * IMAGE_DB_MANAGER_REQ_GENERATE_ID and comes back as D_IMAGE_DB_INSERTER_ACK_GENERATE_ID.
	 */
	public enum ImageDbMsgPredicate implements IMsgPredicate {
		GENERATE_ID, DELETE_ID, DELETE_FEATURE, 
		GET_IMAGE_META, 
		GET_THUMBNAIL;
	}
	
	private ImageDbMsgType(
			IMsgDstType msgDstType, 
			MsgSeqType msgSeqType, 
			ImageDbMsgPredicate msgPredicate, 
			MsgStructType msgStructType) {
		this.msgDstType = msgDstType;
		this.msgSeqType = msgSeqType;
		this.msgPredicate = msgPredicate;
		this.msgStructType = msgStructType;
	}
	
	@Override
	public IMsgDstType getMsgDstType() {
		return msgDstType;
	}
	@Override
	public MsgSeqType getMsgSeqType() {
		return msgSeqType;
	}
	@Override
	public IMsgPredicate getMsgPredicate() {
		return msgPredicate;
	}
	@Override
	public MsgStructType getMsgStructType() {
		return msgStructType;
	}
	
	/**
	 * Joins destination, then " :: ", then sequence and predicate with an underscore. The
	 * structure type is added only when it is not TYPE1.
	 */
	@Override
	public String toString() {
		String ret = msgDstType + " :: " + msgSeqType + "_" + msgPredicate;
		if (msgStructType != MsgStructType.TYPE1) {
			ret += "_" + msgStructType;
		}
		return ret;
	}

}
