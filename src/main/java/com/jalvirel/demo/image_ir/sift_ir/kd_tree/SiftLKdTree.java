/*
 * Keeps a kd tree of SIFT descriptors in a file on local disk: the constructor touches the path
 * and opens it read-write through desInitialize, insertFeature appends the feature's descriptor
 * bytes to that path and then inserts each descriptor under the file name, and close releases the
 * handle. The handle is transient and must be reopened with desInitialize after deserialization.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SiftLKdTree extends KdTree
{
	private static final long serialVersionUID = 7656981339569068647L;
	
	private LPath lTreeMetaDataPath;
	private transient RandomAccessFile treeMetaDataFile;
	
	
	/**
	 * Creates a sift feature kd tree on the local disk.
	 * @param treeMetaDataFileName
	 * @param numDimensions
	 */
	public SiftLKdTree(String treeMetaDataFileName, int numDimensions)
	{
		super(numDimensions);
		
		this.lTreeMetaDataPath = LPath.create(treeMetaDataFileName);
		Lfs.get().touch(this.lTreeMetaDataPath);
		
		this.desInitialize();
	}
	

	/**
	 * Ignores its arguments and reopens the file at the stored local path.
	 */
	public void desInitialize(Object... argv)
	{
		try {
			this.treeMetaDataFile = new RandomAccessFile(this.lTreeMetaDataPath.toFile(), "rw");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Insert a feature
	 * 
	 * @param fileName
	 * @param feature
	 * @throws IOException
	 * @throws KeySizeException
	 * @throws KeyDuplicateException
	 */
	public void insertFeature(String fileName, Feature feature) 
	throws IOException, KeySizeException, KeyDuplicateException
	{
		// All descriptors of the feature are packed into one buffer and written in one call.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		for (float[] descriptor : feature) {
			byte[] descriptorBytes = ByteUtil.floatsToBytes(descriptor);
			baos.write(descriptorBytes);
		}
		Lfs.get().write(this.lTreeMetaDataPath, baos.toByteArray(), true);
		
		// Lengths are checked after the write, so a wrong-sized descriptor throws with the bytes
		// already written and earlier descriptors already in the tree.
		for (float[] descriptor : feature) 
		{
			if (descriptor.length != this.numDimensions)
				throw new KeySizeException();
			
			this.insert(fileName, descriptor);				
		}
	}

	
	/* (non-Javadoc)
	 * @see com.jalvirel.demo.image_ir.sift_ir.kd_tree.KdTree#getTreeMetaDataFile()
	 */
	@Override
	protected RandomAccessFile getTreeMetaDataFile() {
		return this.treeMetaDataFile;
	}


	/* (non-Javadoc)
	 * @see com.jalvirel.demo.image_ir.sift_ir.kd_tree.KdTree#close()
	 */
	@Override
	public void close() {
		try {
			this.treeMetaDataFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
