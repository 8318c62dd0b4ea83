/*
 * Uses Integer.MAX_VALUE as replication factor, with 512000-byte database blocks.
 */
package com.jalvirel.demo.image_ir.cedd_ir;

@Deprecated
public class CeddIrRfFullJob extends CeddIrJob {

	public CeddIrRfFullJob(int k) {
		super("cedd_ir_rf_full", k, Integer.MAX_VALUE, 512000);
	}
}
