/*
 * Handles text frames that use four-letter names: the name picks the TagType, and write emits the
 * name, a 4-byte big-endian size, two zero flag bytes, then the encoding byte and UTF-16 text. The
 * 10-byte header is not counted in getFrameSize.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class ID3Tagv3 extends ID3Tag {
    static final int TagVersion = 3;

    public ID3Tagv3(String frameName, String value) {
        super(frameName, 10, value);
    }

    public ID3Tagv3(String frameName) {
        super(frameName, 10);
    }

    @Override
    public void setFrameName(String frameName) {
        super.setFrameName(frameName);
        // TYER and TDRC both map to Year, so a "0000" value under either name counts as unset.
        switch (frameName) {
            case "TIT2":
                setID3TagFrame(TagType.Title);
                break;
            case "TPE1":
                setID3TagFrame(TagType.Artist);
                break;
            case "TCON":
                setID3TagFrame(TagType.Genre);
                break;
            case "TALB":
                setID3TagFrame(TagType.Album);
                break;
            case "TYER":
            case "TDRC":
                setID3TagFrame(TagType.Year);
                break;
            case "TRCK":
                setID3TagFrame(TagType.Track);
                break;
            default:
                setID3TagFrame(TagType.Else);
                break;
        }
    }

    @Override
    public void write(FileOutputStream fout) throws IOException {
        // Unset values write nothing at all, not even a header.
        if (isDefault())
            return;
        fout.write(getFrameName().getBytes());
        fout.write(intToByte(getFrameSize()));
        // Two zero flag bytes complete the 10-byte header and are not included in the size.
        fout.write(0x00);
        fout.write(0x00);
        fout.write(1); //information byte: 0x01 - UTF-16 with BOM
        fout.write(getValue().getBytes("UTF-16"));
    }

    @Override
    public byte[] intToByte(int number) {
        byte[] bytes = new byte[4];
        // Big-endian, so a four-character value sized 2 + 8 + 1 = 11 is written as 00 00 00 0B.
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
