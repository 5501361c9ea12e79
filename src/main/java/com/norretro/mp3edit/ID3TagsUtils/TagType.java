/*
 * Tag kinds used to look up frames; MP3File never saves Else frames.
 */
package com.norretro.mp3edit.ID3TagsUtils;

public enum TagType
{
    Artist,
    Album,
    Title,
    Year,
    Genre,
    Comment,
    Track,
    Artwork,
    Else,
}
