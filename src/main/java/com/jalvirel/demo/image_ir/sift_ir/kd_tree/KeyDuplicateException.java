package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

/**
 * Thrown when it hits on duplication.
 */
public class KeyDuplicateException extends KdException {

    public static final long serialVersionUID = 1L;

    /**
     * Protected, so only this package or subclasses can create it.
     */
    protected KeyDuplicateException() {
        super("Key already in tree");
    }

}
