/*
 * Declares five named result codes; the constants carry no data or behavior.
 */
package com.norretro.mp3edit.ID3TagsUtils;

public enum Error {
    NoFile, PermissionNotGranted, NoError, Unknown, SDCardFilePersist
}
