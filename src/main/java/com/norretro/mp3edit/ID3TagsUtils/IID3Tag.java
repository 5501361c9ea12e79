/*
 * Common contract that lets text frames and picture frames, in either header layout, be sized,
 * checked and written to a stream in the same way.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public interface IID3Tag {

    int getFrameSize();
    String getFrameName();
    String getValue();
    boolean isDefault();
    void setValue(String value);
    int getID3FrameSize();
    void Debug();
    TagType getID3TagFrame();
    byte[] intToByte(int number);
    int byteToInt(byte[] bytes);
    void write(FileOutputStream fout) throws IOException;
    boolean notEmpty();
}
