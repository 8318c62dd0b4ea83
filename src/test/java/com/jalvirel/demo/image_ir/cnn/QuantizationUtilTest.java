/*
 * Round-trips floats through QuantizationUtil at one and two bytes per value over the range [-5,
 * 5]. It checks the encoded size and that every value comes back within one step.
 */
package com.jalvirel.demo.image_ir.cnn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuantizationUtilTest {
	@Test
	public void roundTripStaysWithinOneStep() {
		float[] floats = { -5f, -1.2345f, 0f, 0.12345f, 3.3f, 4.9999f };
		for (int unitByteSize = 1; unitByteSize <= 2; unitByteSize++) {
			byte[] q = QuantizationUtil.quantize(floats, unitByteSize, -5, 5, 4);
			assertEquals(floats.length * unitByteSize, q.length);
			float[] back = QuantizationUtil.dequantize(q, unitByteSize, -5, 5, 4);
			// A step is the range of 10 divided by 2^(8n) - 1 levels: 10 / 255 ≈ 0.039 at one
			// byte, 10 / 65535 at two.
			float step = 10f / (float) (Math.pow(2, unitByteSize * 8) - 1);
			for (int i = 0; i < floats.length; i++) {
				assertEquals(floats[i], back[i], step + 1e-4f);
			}
		}
		// the example of the comment: 0.12345 is 130 at one byte, most significant byte first
		assertEquals((byte) 130, QuantizationUtil.quantize(new float[] { 0.12345f }, 1, -5, 5, 4)[0]);
	}
}
