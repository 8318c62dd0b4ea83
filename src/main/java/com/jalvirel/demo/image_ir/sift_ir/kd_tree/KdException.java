/*
 * Checked exception carrying a message; its protected constructor restricts creation to
 * subclasses.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

/**
 * General Kd exception
 */
public class KdException extends Exception {

    public static final long serialVersionUID = 1L;

    protected KdException(String msg) {
        super(msg);
    }
}
