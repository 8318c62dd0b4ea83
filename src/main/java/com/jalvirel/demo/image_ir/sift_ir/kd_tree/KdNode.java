package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import com.jalvirel.fs.Lfs;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The key is held in memory only after cacheKey; otherwise it is read from the tree's file on
 * demand.
 */
class KdNode implements Serializable {
    private static final long serialVersionUID = 8478105121628614384L;

    private KdTree kdTree;

    KdNodeMeta kdNodeMeta;

    // k-dimensional keys
    private float[] key;

    KdNode left;

    KdNode right;

    // dimension of the key
    private int numDimensions;

    /**
     * constructor
     * 
     * @param kdTree
     *            tree owning the node
     * @param kdNodeMeta
     *            position of the point in the file
     * @param numDimensions
     *            dimension of the key
     */
    private KdNode(KdTree kdTree, KdNodeMeta kdNodeMeta, int numDimensions) {

        this.kdNodeMeta = kdNodeMeta;
        this.kdTree = kdTree;
        this.key = null;
        this.left = null;
        this.right = null;
        this.numDimensions = numDimensions;
    }

    /**
     * factory: constructs a node from an edit command.
     * 
     * @param kdTree
     * @param editor
     * @param numDimensions
     * @return
     * @throws KeyDuplicateException
     */
    static KdNode create(KdTree kdTree, Editor editor, int numDimensions) throws KeyDuplicateException {
        // Passing null tells the editor the node is vacant, so Inserter and OptionalInserter
        // return their object rather than throwing.
        return new KdNode(kdTree, editor.edit(null), numDimensions);
    }

    /*
     * a hyper space point has a coordinate
     * 
     * @return if the coordinate of the point is not cached in memory
     */
    boolean hasNoKey() {
        if (this.key == null) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * add the coordinate of the point from the file to the memory
     */
    void cacheKey() {
        // Reads at most once; later calls keep the cached array.
        if (this.key == null) {
            this.key = Lfs.get().readFloats(kdTree.getTreeMetaDataFile(), kdNodeMeta.offset, this.numDimensions);
        }
    }

    /*
     * get the coordinate of the point
     * 
     * @return if the coordinate is already in memory, return it; otherwise,
     * read it from file
     */
    float[] getKey() {
        if (this.key == null) {
            // Not stored, so each call on an uncached node reads the file again; call cacheKey for
            // repeated access.
            return Lfs.get().readFloats(kdTree.getTreeMetaDataFile(), kdNodeMeta.offset, this.numDimensions);
        } else {
            return key;
        }
    }

    /*
     * get one dimension value of the coordinate
     * 
     * @return if the coordinate is already in memory, return it; otherwise, read
     * it from file
     */
    float getCoord(int axis) {
        if (this.key == null) {
            // Each float takes 4 positions, so axis 3 at offset 40 reads position 52.
            return Lfs.get().readFloat(kdTree.getTreeMetaDataFile(), kdNodeMeta.offset + axis * 4);
        } else {
            return key[axis];
        }
    }

    /* test if a node is leaf. */
    boolean isLeaf() {
        if (this.left == null && this.right == null) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * equal or not
     * 
     * @return if this node and that node are same of not
     */
    public boolean equals(KdNode that) {
        boolean equals = true;
        equals &= this.kdNodeMeta.equals(that.kdNodeMeta);
        // May read both keys from file when they are not cached.
        equals &= Arrays.equals(this.getKey(), that.getKey());
        // A child on one side only makes the nodes differ.
        if (this.left != null) {
            // Recurses through whole subtrees, so cost grows with subtree size.
            equals &= that.left != null && this.left.equals(that.left);
        } else {
            equals &= that.left == null;
        }
        if (this.right != null) {
            equals &= that.right != null && this.right.equals(that.right);
        } else {
            equals &= that.right == null;
        }
        return equals;
    }

    /*
     * for node, print key and its position meta in the file
     */
    String toString(int depth) {
        String s = Arrays.toString(this.getKey()) + "  " + this.kdNodeMeta;
        if (this.left != null) {
            // Children are indented by depth spaces and tagged L or R.
            s += "\n" + pad(depth) + "L " + this.left.toString(depth + 1);
        }
        if (this.right != null) {
            s += "\n" + pad(depth) + "R " + this.right.toString(depth + 1);
        }

        return s;
    }

    /*
     * padding
     */
    private static String pad(int n) {
        String s = "";
        for (int i = 0; i < n; ++i) {
            s += " ";
        }
        return s;
    }

    /*
     * for node, write the file position to string
     */
    @Override
    public String toString() {
        return kdNodeMeta.toString();
    }
}
