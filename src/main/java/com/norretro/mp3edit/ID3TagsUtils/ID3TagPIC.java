/*
 * Holds one picture frame's image bytes and can parse them out of raw tag data, leaving the header
 * layout, size encoding and writing to subclasses. A frame counts as empty, with a size of 0,
 * until an image is set, either by parsing or directly. Text-value calls are ignored, getValue
 * returns the frame name, and the type is always Artwork.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import android.util.Log;

public abstract class ID3TagPIC implements IID3Tag {
    private static final String TAG = "test";
    private String FrameName;
    private int ID3FrameSize;
    private byte[] imgType;
    private byte[] imgDesc;
    private byte[] img;
    /**
     * Subclasses write this ahead of the image: v3 writes all four bytes and v2 only the last two.
     * The base getFrameSize counts all four.
     */
    protected final byte[] prefix = { 0x00, 0x00, (byte) 0xFF, 0x00};

    public ID3TagPIC(String frameName, int ID3FrameSize) {
        this.FrameName = frameName;
        this.ID3FrameSize = ID3FrameSize;
    }

    public String getFrameName() {
        return FrameName;
    }

    /**
     * Parses type text up to a 0x00, skips that terminator and one more byte, then reads
     * description text up to the next 0x00. Everything after that is the image. For example, with
     * start 0 and size 20, "abc", 0x00, one byte, "d", 0x00 gives imgType of 3 bytes, index 5,
     * imgDesc of 1 byte, index 7, and an image of 13 bytes.
     */
    protected void setImage(byte[] metadata, int startIndex, int size) {
        // Bad bounds return before any field is touched.
        if (metadata == null || startIndex < 0 || size < 0 || startIndex > metadata.length
                || size > metadata.length - startIndex)
            return;
        int end = startIndex + size;
        int index = startIndex;
        int imgTypeSize;
        for (imgTypeSize = 0; index + imgTypeSize < end && metadata[index + imgTypeSize] != 0x00; imgTypeSize++);
        // A missing terminator stops parsing here and img keeps its old value. A missing
        // description terminator also leaves the new imgType in place.
        if (index + imgTypeSize >= end)
            return;
        imgType = new byte[imgTypeSize];
        for (int i = 0; i < imgTypeSize; i++)
            imgType[i] = metadata[i + index];
        index += imgTypeSize + 2;

        int imgDescSize;
        for (imgDescSize = 0; index + imgDescSize < end && metadata[index + imgDescSize] != 0x00; imgDescSize++);
        if (index + imgDescSize >= end)
            return;
        imgDesc = new byte[imgDescSize];
        for (int i = 0; i < imgDescSize; i++)
            imgDesc[i] = metadata[i + index];
        index += imgDescSize + 1;

        // One extra 0x00 right after the description terminator is skipped before the image
        // starts.
        if (index < end && metadata[index] == 0x00)
            index++;
        int imgSz = end - index;
        img = new byte[imgSz];
        for (int i = 0; i < imgSz; i++)
            img[i] = metadata[i + index];
    }

    public boolean notEmpty() {
        return img != null;
    }

    public void setImage(byte[] Img) {
        img = Img;
    }

    public byte[] getImage() {
        return img;
    }

    public int getFrameSize() {
        if (img == null)
            return 0;
        return prefix.length + img.length;
    }

    public int getID3FrameSize() {
        return ID3FrameSize;
    }

    /**
     * Picture frames have no text value, so this does nothing.
     */
    public void setValue(String value) {
    }

    public String getValue() {
        return getFrameName();
    }

    public void Debug() {
        Log.d(TAG, "Image");
    }

    public boolean isDefault() {
        return img == null;
    }

    public TagType getID3TagFrame() {
        return TagType.Artwork;
    }
}
