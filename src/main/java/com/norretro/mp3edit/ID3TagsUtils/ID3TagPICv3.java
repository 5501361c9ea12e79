/*
 * Writes picture frames that use four-letter names: the name, a 4-byte big-endian size, two zero
 * flag bytes, the shared 4-byte prefix, then the image. The size counts the prefix and the image
 * but not the 10-byte header. Parsing is left to the base class.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class ID3TagPICv3 extends ID3TagPIC {
    public ID3TagPICv3(String frameName) {
        super(frameName, 10);
    }

    @Override
    public void write(FileOutputStream fout) throws IOException {
        if (getFrameSize() == 0)
            return;
        fout.write(getFrameName().getBytes());
        fout.write(intToByte(getFrameSize()));
        fout.write(0x00);
        fout.write(0x00);
        fout.write(prefix);
        fout.write(getImage());
    }

    @Override
    public byte[] intToByte(int number) {
        byte[] bytes = new byte[4];
        // Big-endian, so a size of 300 is written as 00 00 01 2C.
        bytes[0] = (byte)((number & 0xFF000000) >> 24);
        bytes[1] = (byte)((number & 0xFF0000) >> 16);
        bytes[2] = (byte)((number & 0xFF00) >> 8);
        bytes[3] = (byte)(number & 0xFF);
        return bytes;
    }

    public int byteToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 24 | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
