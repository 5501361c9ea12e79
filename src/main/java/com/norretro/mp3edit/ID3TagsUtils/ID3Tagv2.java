/*
 * Handles text frames that use three-letter names: the name picks the TagType, and write emits the
 * name, a 3-byte big-endian size, then the UTF-16 payload. The 6-byte header is not counted in the
 * size.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class ID3Tagv2 extends  ID3Tag{
    public ID3Tagv2(String frameName, String value) {
        super(frameName, 6, value);
    }

    public ID3Tagv2(String frameName) {
        super(frameName, 6);
    }

    @Override
    public void setFrameName(String frameName) {
        super.setFrameName(frameName);
        // Only these six names map to a specific TagType. Others become Else, so the Track and
        // Year placeholder checks in isDefault never apply to them.
        switch (getFrameName()) {
            case "TT2":
                setID3TagFrame(TagType.Title);
                break;
            case "TP1":
                setID3TagFrame(TagType.Artist);
                break;
            case "TCO":
                setID3TagFrame(TagType.Genre);
                break;
            case "TAL":
                setID3TagFrame(TagType.Album);
                break;
            case "TYE":
                setID3TagFrame(TagType.Year);
                break;
            case "TRK":
                setID3TagFrame(TagType.Track);
                break;
            default:
                setID3TagFrame(TagType.Else);
                break;
        }
    }

    @Override
    public byte[] intToByte(int number) {
        byte[] bytes = new byte[3];
        // Big-endian in 3 bytes, so a frame size of 9 for "Abc" is written as 00 00 09.
        bytes[0] = (byte)((number & 0xFF0000) >> 16);
        bytes[1] = (byte)((number & 0xFF00) >> 8);
        bytes[2] = (byte)(number & 0xFF);
        return bytes;
    }

    public int byteToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF;
    }

    @Override
    public void write(FileOutputStream fout) throws IOException {
        // Values isDefault treats as unset have a frame size of 0, so they are not written.
        if (isDefault())
            return;
        fout.write(getFrameName().getBytes());
        // The size counts the encoding byte and the BOM-prefixed UTF-16 text, which are exactly
        // what the next two writes produce.
        fout.write(intToByte(getFrameSize()));
        fout.write(1); //information byte: 0x01 - UTF-16 with BOM
        fout.write(getValue().getBytes("UTF-16"));
    }
}
