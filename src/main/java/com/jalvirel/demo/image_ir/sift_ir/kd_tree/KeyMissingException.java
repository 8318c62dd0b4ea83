package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

/**
 * Thrown when an element cannot be found in tree.
 */
public class KeyMissingException extends KdException {

    public static final long serialVersionUID = 3L;

    /**
     * Public, unlike the other key exceptions, so any code may throw it.
     */
    public KeyMissingException() {
        super("Key not found");
    }

}
