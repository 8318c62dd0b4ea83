/*
 * Adapts a BufferedImage to the ImageWrapper interface: size and pixel queries delegate straight
 * to the image, crop wraps a sub-image in a new wrapper, toMat copies the raw raster bytes into an
 * OpenCV matrix, and compress encodes the image as PNG or JPEG through an ImageIO writer.
 * Grayscale conversion is not offered and always throws.
 */
package com.jalvirel.util.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class JavaImageWrapper implements ImageWrapper {
    private BufferedImage image;

    public JavaImageWrapper(BufferedImage bi) {
        if (bi == null) throw new IllegalArgumentException();
        this.image = bi;
    }

    @Override
    public Mat toMat() {
        Mat imageMat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC3);
        // The cast needs a byte-backed raster, and the bytes are copied unchanged into height x
        // width x 3 slots, so a 4x2 image fills 24 bytes.
        imageMat.put(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return imageMat;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getPixel(int col, int row) {
        // getRGB returns the pixel packed as an ARGB int in the default sRGB model.
        return image.getRGB(col, row);
    }

    @Override
    public ImageWrapper toGrayscale() {
        // Not supported for this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    public ImageWrapper crop(int x, int y, int width, int height) {
        // getSubimage shares the parent's pixel data, so changes to the crop show in the original,
        // and an out-of-bounds rectangle throws RasterFormatException.
        return new JavaImageWrapper(image.getSubimage(x, y, width, height));
    }

    @Override
    public void compress(ImageCompressor.ImageCompressFormat compressFormat, int qualityPercent, OutputStream os)
            throws IOException {

        // Maps the percent onto ImageIO's 0 to 1 scale, e.g. 75 becomes 0.75.
        float quality = qualityPercent / 100.0f;

        ImageWriter writer;
        ImageOutputStream ios;
        if (compressFormat == ImageCompressor.ImageCompressFormat.PNG) {
            Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("png");
            // next() throws NoSuchElementException if no writer for the format is registered.
            writer = it.next();
            ios = ImageIO.createImageOutputStream(os);
        } else if (compressFormat == ImageCompressor.ImageCompressFormat.JPEG) {
            Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpg");
            writer = it.next();
            ios = ImageIO.createImageOutputStream(os);
        } else {
            throw new RuntimeException("알 수 없는 압축 알고리즘 : " + compressFormat);
        }
        writer.setOutput(ios);

        ImageWriteParam iwparam = writer.getDefaultWriteParam();
        // Explicit mode must be set first, or setCompressionQuality throws IllegalStateException.
        iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        iwparam.setCompressionQuality(quality);

        try {
            writer.write(null, new IIOImage(image, null, null), iwparam);
        } finally {
            // released whether or not the write succeeded
            writer.dispose();
            ios.flush();
            ios.close();
        }
    }


}
