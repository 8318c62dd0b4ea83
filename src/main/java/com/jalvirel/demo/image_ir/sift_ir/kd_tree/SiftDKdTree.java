/*
 * Keeps a kd tree of SIFT descriptors whose file lives on the distributed file system: the
 * constructor touches the metadata path and opens its local split, and insertFeature appends a
 * feature's raw descriptor bytes through FeatureDbWriter before inserting each descriptor under
 * the given file name. The file handle is transient, so desInitialize has to be called again after
 * deserialization.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.demo.image_ir.Feature;
import com.jalvirel.demo.image_ir.FeatureDbWriter;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Dfs;
import com.jalvirel.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SiftDKdTree extends KdTree
{
	private static final long serialVersionUID = 4213749709172892725L;
	
	/**
	 * Serialized with the tree, so a deserialized instance can reopen its file in desInitialize.
	 */
	private DPath dTreeMetaDataPath;
	private transient RandomAccessFile treeDataFile;
	
	
	/**
	 * Creates a sift feature kd tree on the distributed file system.
	 * @param daemonContext
	 * @param treeMetaDataFileName
	 * @param numDimensions
	 */
	public SiftDKdTree(DaemonContext daemonContext, String treeMetaDataFileName, int numDimensions)
	{
		super(numDimensions);
		
		this.dTreeMetaDataPath = DPath.create(treeMetaDataFileName);
		Dfs.get(daemonContext).touch(this.dTreeMetaDataPath, Integer.MAX_VALUE);
		
		// Opens the handle at once so a newly built tree can be used without a separate call.
		this.desInitialize(daemonContext);
	}
	

	public void desInitialize(Object... argv)
	{
		// argv[0] must be a DaemonContext; any other first argument fails the cast, and an empty
		// array fails the index.
		DaemonContext daemonContext = (DaemonContext) argv[0];
		ArrayList<DLPath> dlSplitPaths = this.dTreeMetaDataPath.getDLSplitPaths(daemonContext);
		// Only a path backed by exactly one local split is accepted, because the tree is kept in a
		// single file.
		if (dlSplitPaths.size() != 1)
			throw new IllegalStateException();
		try {
			this.treeDataFile = new RandomAccessFile(dlSplitPaths.get(0).toFile(), "rw");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Insert a feature
	 * 
	 * @param daemonContext
	 * @param fileName
	 * @param feature
	 * @throws IOException
	 * @throws KeySizeException
	 * @throws KeyDuplicateException
	 */
	public void insertFeature(final DaemonContext daemonContext, 
			                  final String fileName, final Feature feature) 
	throws IOException, KeySizeException, KeyDuplicateException
	{
		FeatureDbWriter featureDbWriter = new FeatureDbWriter(daemonContext, 
				                                              this.dTreeMetaDataPath, 
				                                              Integer.MAX_VALUE, 
				                                              Integer.MAX_VALUE);
		// Concatenates every descriptor's float bytes into one buffer so the whole feature goes
		// out in a single write.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (float[] descriptor : feature) {
			byte[] descriptorBytes = ByteUtil.floatsToBytes(descriptor);
			baos.write(descriptorBytes);
		}
		featureDbWriter.write(baos.toByteArray());
		
		// Lengths are checked only after the bytes were written, so a wrong-sized descriptor
		// throws KeySizeException with earlier descriptors already inserted.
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
	protected RandomAccessFile getTreeMetaDataFile() 
	{
		return this.treeDataFile;
	}


	/* (non-Javadoc)
	 * @see com.jalvirel.demo.image_ir.sift_ir.kd_tree.KdTree#close()
	 */
	@Override
	public void close() {
		try {
			// An IOException is printed rather than rethrown.
			this.treeDataFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
