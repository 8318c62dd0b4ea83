package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

/**
 * Thrown when attempting to retrieve information using keys of an improper size.
 */
public class KeySizeException extends KdException {

    public static final long serialVersionUID = 2L;

    /**
     * Raised when a key's length differs from the tree's numDimensions.
     */
    protected KeySizeException() {
        super("Key size mismatch");
    }
}
