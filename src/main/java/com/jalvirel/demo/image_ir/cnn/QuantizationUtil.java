/*
 * Converts float arrays to and from fixed-width unsigned integers. quantize scales each value to
 * the given decimal precision, maps it linearly from [min, max] onto 0 to 2^(8·unitByteSize)−1,
 * and writes it big-endian. dequantize reverses the mapping.
 */
package com.jalvirel.demo.image_ir.cnn;

public class QuantizationUtil {

	public static byte[] quantize(float[] floats, int unitByteSize, int min, int max, int precision) {

		int precisionFactor = (int) Math.pow(10, precision);
		int maxDataAmount = (int) (Math.pow(2, unitByteSize * 8) - 1);
		int factoredMin = min * precisionFactor;
		int factoredMax = max * precisionFactor;

		byte[] qBytes = new byte[floats.length * unitByteSize];
		int idxQBytes = 0;

		for (float f : floats) {
			// Example with precision 4 and range -5 to 5: f = 1.25 gives 12500. 12500 − (−50000)
			// is 62500, and 62500 over 100000 is 0.625. With one byte, 0.625·255 truncates to 159.
			float normF = (float) ((int) (f * precisionFactor) - factoredMin) / (factoredMax - factoredMin);
			int qF = (int) (normF * maxDataAmount);
			for (int b = unitByteSize - 1; b >= 0; b--) {
				qBytes[idxQBytes++] = (byte) (qF >> (b * 8) & 0xFF);
			}
		}

		return qBytes;
	}

	public static float[] dequantize(byte[] qBytes, int unitByteSize, int min, int max, int precision) {

		int precisionFactor = (int) Math.pow(10, precision);
		int maxDataAmount = (int) (Math.pow(2, unitByteSize * 8) - 1);
		int factoredMin = min * precisionFactor;
		int factoredMax = max * precisionFactor;

		int deqArrayLength = qBytes.length / unitByteSize;
		float[] deqFloats = new float[deqArrayLength];

		for (int i = 0; i < deqArrayLength; i++) {
			int qF = 0;
			for (int j = 0; j < unitByteSize; j++) {
				// Each byte is masked to 0..255 before shifting, so sign extension does not alter
				// the sum. The first byte is the most significant.
				qF += (0xFF & qBytes[i * unitByteSize + j]) << ((unitByteSize - 1 - j) * 8);
			}
			float normF = (float) qF / maxDataAmount;
			// Decoding 159 gives 159/255·100000 − 50000 ≈ 12353, and dividing by 10000 gives ≈
			// 1.2353. One byte therefore keeps a step of about 0.04.
			deqFloats[i] = (normF * (factoredMax - factoredMin) + factoredMin) / precisionFactor;
		}

		return deqFloats;
	}

}
