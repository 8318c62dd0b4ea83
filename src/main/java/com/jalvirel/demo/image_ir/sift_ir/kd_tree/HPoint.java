package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import java.io.Serializable;

/*
 * hyper point, in hd space
 */
class HPoint implements Serializable {
    private static final long serialVersionUID = -7984927157775440574L;

    protected float[] coord;

    /*
     * constructor, initialize coord with k dimension
     * 
     * @param k dimension of the point in hd space
     */
    protected HPoint(int k) {
        coord = new float[k];
    }

    /*
     * constructor, initialize coord
     * 
     * @param coordinate coordinate of the point
     */
    protected HPoint(float[] coordinate) {
        // The given array is stored as is, so later changes to it also change this point.
        coord = coordinate;
    }

    /*
     * clone
     * 
     * @return a new identical hyper point
     */
    @Override
    protected HPoint clone() {
        // Copies each coordinate, so changing the clone leaves this point unchanged.
        HPoint c = new HPoint(this.coord.length);
        for (int i = 0; i < this.coord.length; ++i) {
            c.coord[i] = this.coord[i];
        }
        return c;
    }

    /*
     * equal or not, the coordinate should be same
     */
    protected boolean equals(HPoint p) {
        // Compares only this point's coordinates; p must have at least as many.
        for (int i = 0; i < this.coord.length; ++i) {
            if (this.coord[i] != p.coord[i]) {
                return false;
            }
        }
        return true;
    }

    /*
     * to string, put the coordinate together to a string
     * 
     * @return coordinate, separate by space
     */
    @Override
    public String toString() {
        String s = "";
        for (int i = 0; i < coord.length; ++i) {
            // Each coordinate is followed by a space, e.g. {1.0, 2.5} gives "1.0 2.5 ".
            s += coord[i] + " ";
        }

        return s;
    }
}
