/*
 * Holds one text frame's name and value and works out how many payload bytes the frame takes when
 * written as UTF-16 text plus one encoding byte. Subclasses override setFrameName to map the name
 * to a TagType. Both constructors call setFrameName, so that mapping is done during construction.
 * isDefault uses the TagType to treat placeholder values as unset, and unset values report a size
 * of 0.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import android.util.Log;

public abstract class ID3Tag implements IID3Tag {
    private static final String TAG = "test";
    private String FrameName;
    private String Value;
    private TagType ID3TagFrame;
    private final int ID3FrameSize;

    public ID3Tag(String frameName, int size, String value) {
        setFrameName(frameName);
        Value = value;
        ID3FrameSize = size;
    }

    public ID3Tag(String frameName, int ID3FrameSize) {
        setFrameName(frameName);
        this.ID3FrameSize = ID3FrameSize;
        this.Value = "not set";
    }

    public void setFrameName(String frameName) {
        this.FrameName = frameName;
    }

    protected void setID3TagFrame(TagType tagType) {
        ID3TagFrame = tagType;
    }

    @Override
    public int getFrameSize() {
        if (isDefault()) return 0;
        try {
            // Java's UTF-16 encoder puts a two-byte byte-order mark first, so "Abc" gives 2 + 6 =
            // 8 bytes, and 9 with the encoding byte.
            return getValue().getBytes("UTF-16").length + 1; //+info byte {0x01}
        } catch (Exception e) {
            return getValue().getBytes().length + 1; //+info byte {0x01}
        }
    }

    public boolean notEmpty() {
        return !isDefault();
    }

    public String getFrameName() {
        return FrameName;
    }

    public String getValue() {
        return Value;
    }

    public boolean isDefault() {
        if (ID3TagFrame == TagType.Track && Value.equals("0"))
            return true;
        if (ID3TagFrame == TagType.Year && Value.equals("0000"))
            return true;
        return Value.length() == 0 || Value.equals("Unknown");
    }

    public void setValue(String value) {
        // Trimming turns a value of only spaces into an empty string, which isDefault then counts
        // as unset.
        Value = value.trim();
    }

    public int getID3FrameSize() {
        return ID3FrameSize;
    }

    public void Debug() {
        Log.d(TAG, getFrameName() + " : " + ID3TagFrame + " " + getValue());
    }

    public TagType getID3TagFrame() {
        return ID3TagFrame;
    }
}
