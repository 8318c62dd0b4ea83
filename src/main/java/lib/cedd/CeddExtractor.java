/*
 * Computes a 144-bin CEDD histogram from ARGB pixel arrays with LIRE's fuzzy colour classes, and
 * converts histograms to and from space-separated float strings. subExtract walks the block in
 * units. textureAreas sorts each unit's grey quarters into texture areas, and subExtract adds the
 * unit's 24 fuzzy colour weights to the bins of every area found. The bin for area t and colour c
 * is t * 24 + c, so cedd must hold at least 144 values.
 */
package lib.cedd;

import net.semanticmetadata.lire.imageanalysis.features.global.cedd.Fuzzy10Bin;
import net.semanticmetadata.lire.imageanalysis.features.global.cedd.Fuzzy24Bin;
import net.semanticmetadata.lire.imageanalysis.features.global.cedd.RGB2HSV;

/**
 * CEDD, the Color and Edge Directivity Descriptor: 6 texture areas x 24 fuzzy colours = 144 bins.
 * The pixels are taken in units of a grid of up to 40 x 40; each unit's texture comes from the
 * five edge masks over its four sub-blocks' mean grey, its colour from the fuzzy systems over its
 * mean colour.
 */
public class CeddExtractor {
	private static final int NUM_UNITS_PER_SIDE = 40;
	private static final int NUM_COLOURS = 24;
	private static final int FUZZY_METHOD = 2;

	/**
	 * Adds the histogram of one block of width x height ARGB pixels (row by row) to cedd; it is not
	 * normalised, so blocks of one image can be summed.
	 */
	public static void subExtract(int width, int height, int[] pixels, double[] cedd) {
		Fuzzy10Bin fuzzy10 = new Fuzzy10Bin(false);
		Fuzzy24Bin fuzzy24 = new Fuzzy24Bin(false);
		RGB2HSV rgb2hsv = new RGB2HSV();
		// a unit is at least 2 x 2 pixels, so that it has four sub-blocks
		int stepX = Math.max(2, width / NUM_UNITS_PER_SIDE / 2 * 2);
		int stepY = Math.max(2, height / NUM_UNITS_PER_SIDE / 2 * 2);

		// Only whole units are read: with a step of 24 over a width of 1000, 41 units cover 984
		// columns and the last 16 are skipped.
		for (int y = 0; y + stepY <= height; y += stepY) {
			for (int x = 0; x + stepX <= width; x += stepX) {
				double sumR = 0, sumG = 0, sumB = 0;
				Neighborhood grey = new Neighborhood();
				for (int j = 0; j < stepY; j++) {
					for (int i = 0; i < stepX; i++) {
						int pixel = pixels[(y + j) * width + x + i];
						// The alpha byte is ignored.
						int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
						sumR += r;
						sumG += g;
						sumB += b;
						// Grey is the usual weighted luma sum, and each pixel adds to the quarter
						// it lies in.
						double value = 0.299 * r + 0.587 * g + 0.114 * b;
						boolean left = i < stepX / 2, top = j < stepY / 2;
						if (top && left) grey.Area1 += value;
						else if (top) grey.Area2 += value;
						else if (left) grey.Area3 += value;
						else grey.Area4 += value;
					}
				}
				// Because both steps are even, each quarter holds exactly a quarter of the unit's
				// pixels, so dividing turns the sums into means.
				double numSubPixels = stepX * stepY / 4.0;
				grey.Area1 /= numSubPixels;
				grey.Area2 /= numSubPixels;
				grey.Area3 /= numSubPixels;
				grey.Area4 /= numSubPixels;

				int numPixels = stepX * stepY;
				// The mean colour components are truncated to int before the HSV conversion.
				int[] hsv = rgb2hsv.ApplyFilter((int) (sumR / numPixels), (int) (sumG / numPixels), (int) (sumB / numPixels));
				double[] colours10 = fuzzy10.ApplyFilter(hsv[0], hsv[1], hsv[2], FUZZY_METHOD);
				double[] colours24 = fuzzy24.ApplyFilter(hsv[0], hsv[1], hsv[2], colours10, FUZZY_METHOD);

				// A unit with several strong masks adds its colour weights to each of those areas,
				// so the histogram total can exceed the number of units.
				for (int texture : textureAreas(grey)) {
					for (int c = 0; c < NUM_COLOURS; c++) {
						cedd[texture * NUM_COLOURS + c] += colours24[c];
					}
				}
			}
		}
	}

	/**
	 * 0 no edge, 1 non-directional, 2 horizontal, 3 vertical, 4 diagonal 45, 5 diagonal 135. A unit
	 * whose strongest mask stays under T0 has no edge; else each mask, relative to the strongest,
	 * over its threshold counts.
	 */
	private static int[] textureAreas(Neighborhood grey) {
		MaskResults masks = new MaskResults();
		// The masks compare the quarter means: Mask2 top against bottom, Mask3 left against right,
		// Mask4 and Mask5 the two diagonals, and Mask1 the checkerboard difference.
		masks.Mask1 = Math.abs(2 * grey.Area1 - 2 * grey.Area2 - 2 * grey.Area3 + 2 * grey.Area4);
		masks.Mask2 = Math.abs(grey.Area1 + grey.Area2 - grey.Area3 - grey.Area4);
		masks.Mask3 = Math.abs(grey.Area1 - grey.Area2 + grey.Area3 - grey.Area4);
		masks.Mask4 = Math.abs(Math.sqrt(2) * grey.Area1 - Math.sqrt(2) * grey.Area4);
		masks.Mask5 = Math.abs(Math.sqrt(2) * grey.Area2 - Math.sqrt(2) * grey.Area3);
		double max = Math.max(masks.Mask1, Math.max(masks.Mask2, Math.max(masks.Mask3, Math.max(masks.Mask4, masks.Mask5))));
		if (max < CeddVariable.T0) {
			return new int[] { 0 };
		}
		// Each mask is taken relative to the strongest, which therefore has ratio 1, so the
		// overall contrast does not decide which areas count.
		double[] relative = { masks.Mask1 / max, masks.Mask2 / max, masks.Mask3 / max, masks.Mask4 / max, masks.Mask5 / max };
		double[] thresholds = { CeddVariable.T1, CeddVariable.T2, CeddVariable.T2, CeddVariable.T3, CeddVariable.T3 };
		int[] areas = new int[5];
		int numAreas = 0;
		for (int m = 0; m < 5; m++) {
			if (relative[m] > thresholds[m]) areas[numAreas++] = m + 1;
		}
		// Trimmed to the areas found; an empty result makes the unit add nothing to the histogram.
		return java.util.Arrays.copyOf(areas, numAreas);
	}

	public static float[] toFloats(double[] values) {
		float[] floats = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			floats[i] = (float) values[i];
		}
		return floats;
	}

	/**
	 * The values separated by single spaces.
	 */
	public static String toString(float[] values) {
		// Uses Float's own text form, which toFloats(s, " ") parses back to the same values.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static float[] toFloats(String values, String delimiter) {
		// delimiter is a regular expression for String.split. Whitespace around the whole string
		// is trimmed, but two delimiters in a row give an empty token and a NumberFormatException.
		String[] tokens = values.trim().split(delimiter);
		float[] floats = new float[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			floats[i] = Float.parseFloat(tokens[i]);
		}
		return floats;
	}
}
