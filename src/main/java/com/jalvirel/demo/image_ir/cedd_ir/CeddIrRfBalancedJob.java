/*
 * Loads the feature database with replication factor 2 and 512000-byte database blocks.
 */
package com.jalvirel.demo.image_ir.cedd_ir;

public class CeddIrRfBalancedJob extends CeddIrJob {

	public CeddIrRfBalancedJob(int k) {
		super("cedd_ir_rf_balanced", k, 2, 512000);
	}
}
