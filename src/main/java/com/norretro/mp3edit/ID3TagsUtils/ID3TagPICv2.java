package com.norretro.mp3edit.ID3TagsUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class ID3TagPICv2 extends ID3TagPIC {
    static final int TagVersion = 2;
    public ID3TagPICv2(String frameName) {
        // 6 = 3-byte frame name + 3-byte size.
        super(frameName, 6);
    }

    @Override
    public void write(FileOutputStream fout) throws IOException {
        // Without an image, nothing is written.
        if (getFrameSize() == 0)
            return;
        fout.write(getFrameName().getBytes());
        fout.write(intToByte(getFrameSize()));
        fout.write(bytes);
        fout.write(getImage());
    }

    @Override
    public byte[] intToByte(int number) {
        byte[] bytes = new byte[3];
        bytes[0] = (byte)((number & 0xFF0000) >> 16);
        bytes[1] = (byte)((number & 0xFF00) >> 8);
        bytes[2] = (byte)(number & 0xFF);
        return bytes;
    }

    public int byteToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF;
    }
}
