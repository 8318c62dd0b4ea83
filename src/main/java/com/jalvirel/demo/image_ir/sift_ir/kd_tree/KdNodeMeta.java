/*
 * Locates a point's coordinates by file name and offset; KdNode reads floats at offset plus axis
 * times four, so offset counts bytes.
 */
package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import java.io.Serializable;

/*
 * sift node, support serialization
 */
public class KdNodeMeta implements Serializable {

    private static final long serialVersionUID = 586760018535665902L;
    public String fileName;
    public int offset;

    public KdNodeMeta(String fileName, int offset) {
        this.fileName = fileName;
        this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs both the file name and the offset to match.
        KdNodeMeta that = (KdNodeMeta) o;
        if (this.fileName.equals(that.fileName) && this.offset == that.offset) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Gives the name and offset joined by one space, such as "a 128".
        return this.fileName + " " + this.offset;
    }

}
