package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

/*
 * indicate if an object is fit for condition
 */
public interface Checker {
    /**
     * Decides from a node's metadata whether it meets the caller's condition.
     */
    public boolean usable(KdNodeMeta kdNodeMeta);
}
