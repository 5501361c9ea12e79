/*
 * Reads and writes picture frames that use three-letter names, 3-byte big-endian sizes and a
 * 6-byte header. Parsing drops the format and description and keeps only the image bytes. Writing
 * rebuilds the format label from the image's own signature and adds a fixed picture type and an
 * empty description.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ID3TagPICv2 extends ID3TagPIC {
    static final int TagVersion = 2;
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
    public ID3TagPICv2(String frameName) {
        super(frameName, 6);
    }

    /**
     * Reads the PIC layout: a 3-letter image format, one picture-type byte, a description ending
     * in 0x00, then the image. Bad bounds or a missing terminator return with nothing set.
     */
    @Override
    protected void setImage(byte[] metadata, int startIndex, int size) {
        if (metadata == null || startIndex < 0 || size < 4 || startIndex > metadata.length
                || size > metadata.length - startIndex)
            return;
        int end = startIndex + size;
        // Skips the format and type bytes, then scans for the description terminator. For example,
        // with start 10 and size 20, scanning begins at 14, and the image runs from just past the
        // 0x00 up to 30.
        int index = startIndex + 4;
        while (index < end && metadata[index] != 0x00)
            index++;
        if (index < end)
            setImage(Arrays.copyOfRange(metadata, index + 1, end));
    }

    @Override
    public int getFrameSize() {
        if (getImage() == null)
            return 0;
        // Encoding byte, 3-letter format, picture type and description terminator.
        return 6 + getImage().length;
    }

    @Override
    public void write(FileOutputStream fout) throws IOException {
        if (getFrameSize() == 0)
            return;
        fout.write(getFrameName().getBytes());
        fout.write(intToByte(getFrameSize()));
        byte[] img = getImage();
        // The label is PNG only when the image starts with the 8-byte PNG signature; any other
        // image, including one shorter than 8 bytes, is labelled JPG.
        boolean png = img.length >= PNG.length && Arrays.equals(Arrays.copyOf(img, PNG.length), PNG);
        fout.write(0x00);
        fout.write((png ? "PNG" : "JPG").getBytes());
        // The last two prefix bytes fill the picture-type and terminator slots that getFrameSize
        // counts.
        fout.write(prefix, 2, 2);
        fout.write(getImage());
    }

    @Override
    public byte[] intToByte(int number) {
        // Big-endian in 3 bytes, so 70000 (0x011170) gives 01 11 70. Bits above 24 are dropped.
        byte[] bytes = new byte[3];
        bytes[0] = (byte)((number & 0xFF0000) >> 16);
        bytes[1] = (byte)((number & 0xFF00) >> 8);
        bytes[2] = (byte)(number & 0xFF);
        return bytes;
    }

    public int byteToInt(byte[] bytes) {
        // Reverses intToByte and needs at least three bytes.
        return (bytes[0] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF;
    }
}
