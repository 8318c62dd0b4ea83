/*
 * Uses replication factor 1 and an Integer.MAX_VALUE database block size.
 */
package com.jalvirel.demo.image_ir.cedd_ir;

public class CeddIrRfNoneJob extends CeddIrJob {

	public CeddIrRfNoneJob(int k) {
		super("cedd_ir_rf_none", k, 1, Integer.MAX_VALUE);
	}
}
