/*
 * Reads an MP3's ID3v2 tag into a list of frame objects on a background thread, lets callers read
 * and edit those frames by TagType, and writes them back in front of the audio data. collectTags
 * parses the header and frames into tagArrayList, then reports to the infoPopulated listeners on
 * the UI thread of the Context, which must be an Activity. getTagValue refuses to answer until a
 * parse has succeeded. Edits change tagArrayList in memory only; saveTags rebuilds the file,
 * either replaces the original or points musicFile at a copy in external storage, and reports
 * through the infoSaved listeners.
 */
package com.norretro.mp3edit.ID3TagsUtils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class MP3File
{
    //region Fields
    private Context context;

    /**
     * Frames in file order as parsed, followed by any the setters add; shared by the parse and
     * save threads and by callers.
     */
    private ArrayList<IID3Tag> tagArrayList;
    private ArrayList<infoSaved> infoSavedArrayList;
    private ArrayList<infoPopulated> infoPopulatedArrayList;

    /**
     * Major version byte from the header, for example 3 for ID3v2.3; it decides between
     * 3-character and 4-character frame ids when parsing and when adding frames.
     */
    private int TagVersion;
    /**
     * Whole tag length in bytes including the 10-byte header, capped at the file length, and 0
     * when the file has no tag; saveTags skips this many source bytes.
     */
    private int TagSize;

    private File musicFile;

    /**
     * True only after the latest parse finished without an exception.
     */
    private boolean Initialized;
    //endregion

    //region Constructors

    public MP3File(Context context)
    {
        this.context = context;
        tagArrayList = new ArrayList<>();
        infoSavedArrayList = new ArrayList<>();
        infoPopulatedArrayList = new ArrayList<>();
        musicFile = null;
        Initialized = false;
    }

    /**
     * Parsing starts here while no listener is registered yet, so none receives
     * onInfoPopulatedStarted; use the one-argument constructor and then setMusicFile to get every
     * callback.
     */
    public MP3File(Context context, File musicFile)
    {
        this.context = context;
        tagArrayList = new ArrayList<>();
        infoSavedArrayList = new ArrayList<>();
        infoPopulatedArrayList = new ArrayList<>();

        this.musicFile = musicFile;
        collectTagsAsync();
    }
    //endregion

    //region Getters

    public File getMusicFile()
    {
        return musicFile;
    }

    public int getTagSize()
    {
        return TagSize;
    }

    public int getTagVersion()
    {
        return TagVersion;
    }

    //endregion

    //region Music File Collect Info

    public void collectTagsAsync()
    {
        // Start callbacks run on the caller's thread before the worker thread exists.
        for (infoPopulated item : infoPopulatedArrayList)
        {
            item.onInfoPopulatedStarted();
        }
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                collectTags(context);
            }
        };
        new Thread(runnable).start();

    }


    /**
     * Runs on the worker thread; on success or failure the outcome is posted to the UI thread by
     * casting context to Activity.
     */
    private void collectTags(Context context)
    {
        clearTags();
        TagSize = 0;
        // The label lets the no-tag case jump past all parsing to the success path, leaving an
        // empty list and TagSize 0.
        read:
        try
        {
            File file = getMusicFile();

            RandomAccessFile in = new RandomAccessFile(file, "r");

            byte[] header = new byte[10];
            in.read(header);

            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
            {
                in.close();

                // A file without a tag is read as a tag with no frames.
                break read;
            }

            // Versions outside 0 to 4 go to the error path below.
            TagVersion = header[3];
            if (TagVersion < 0 || TagVersion > 4)
            {
                in.close();

                throw new IOException("Unsupported ID3 version " + TagVersion);
            }

            // Synchsafe tag size plus the 10-byte header
            TagSize = (((header[6] & 0x7f) << 21) + ((header[7] & 0x7f) << 14)
                    + ((header[8] & 0x7f) << 7) + ((header[9] & 0x7f) << 0)) + 10;
            // For example, size bytes 00 00 02 01 give (2 << 7) + 1 = 257, plus 10 = 267.
            TagSize = (int) Math.min(TagSize, in.length());

            Log.d("test", "Tag Size  : " + TagSize);

            int flags = header[5];

            boolean unsynchronisation = (flags & 0x80) != 0;
            boolean extendedHeader = (flags & 0x40) != 0;

            if (extendedHeader)
            {
                // The extended header size is read as four 7-bit groups; its four size bytes are
                // already consumed, so size - 4 bytes remain to skip.
                int size = ((in.read() << 21) | (in.read() << 14) | (in.read() << 7) | (in.read()));
                in.skipBytes(size - 4);
            }


            // The frame area is read from the current position, after the header and any extended
            // header, at most TagSize bytes and never past the end of the file.
            long remaining = Math.max(0, in.length() - in.getFilePointer());
            byte[] tagData = new byte[(int) Math.min(TagSize, remaining)];

            in.read(tagData);
            in.close();


            int bufferSize = tagData.length;
            // Version 2.2 frames have a 3-byte id and 3-byte size (6-byte header); later versions
            // have a 4-byte id, 4-byte size and 2 flag bytes (10-byte header).
            int idSize = TagVersion < 3 ? 3 : 4;
            int headerSize = idSize + (TagVersion < 3 ? 3 : 6);


            // Stops once fewer bytes remain than a frame header needs.
            for (int offset = 0; bufferSize - offset >= headerSize; )
            {
                // A first byte outside A to Z, such as zero padding, marks the end of the frames.
                if (tagData[offset] < 'A' || tagData[offset] > 'Z')
                {
                    break;
                }

                String id;
                int size;

                if (TagVersion < 3)
                {
                    id = new String(tagData, offset, idSize);
                    // 24-bit big-endian size; bytes 00 01 00 give 256.
                    size = ((tagData[offset + 3] & 0x0ff) << 16) |
                            ((tagData[offset + 4] & 0x0ff) << 8) |
                            ((tagData[offset + 5] & 0x0ff));
                } else
                {
                    id = new String(tagData, offset, idSize);
                    // Read as a plain 32-bit big-endian integer for every version from 3 up.
                    size = ((tagData[offset + 4] & 0x0ff) << 24) |
                            ((tagData[offset + 5] & 0x0ff) << 16) |
                            ((tagData[offset + 6] & 0x0ff) << 8) |
                            (tagData[offset + 7] & 0x0ff);
                }

                // A frame claiming more bytes than remain ends parsing; frames already added are
                // kept.
                if (size < 0 || size > bufferSize - offset - headerSize)
                {
                    break;
                }

                IID3Tag tag;

                if (id.equals("APIC") || id.equals("PIC"))
                {
                    if (TagVersion >= 3)
                    {
                        // The first body byte is skipped, so the image gets size - 1 bytes from
                        // offset + headerSize + 1.
                        tag = new ID3TagPICv3(id);
                        ((ID3TagPICv3) tag).setImage(tagData, offset + headerSize + 1, size - 1);
                    } else
                    {
                        tag = new ID3TagPICv2(id);
                        ((ID3TagPICv2) tag).setImage(tagData, offset + headerSize + 1, size - 1);
                    }
                } else
                {
                    if (TagVersion >= 3)
                    {
                        // The value comes from parseTextField and can be null when the body is
                        // under 2 bytes.
                        tag = new ID3Tagv3(id,
                                parseTextField(tagData, offset + headerSize, size));
                    } else
                    {
                        tag = new ID3Tagv2(id,
                                parseTextField(tagData, offset + headerSize, size));
                    }

                }

                // Advances past this frame's header and body to the next frame.
                offset += size + headerSize;

                tagArrayList.add(tag);
            }
        } catch (final Exception e)
        {
            // Frames parsed before the failure stay in tagArrayList.
            Initialized = false;
            Log.d("test", "Colleting tags " + e.getMessage());

            ((Activity) context).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (infoPopulated item : infoPopulatedArrayList)
                    {
                        item.onInfoPopulatedError();
                    }
                }
            });
            return;
        }

        Initialized = true;


        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (infoPopulated item : infoPopulatedArrayList)
                {
                    // Listeners get the live list, which later edits and parses change.
                    item.onInfoPopulatedFinished(tagArrayList);
                }
            }
        });


    }

    //endregion

    //region Listeners For InfoPopulate

    public void setOnInfoPopulatedListener(infoPopulated Listener)
    {
        // Appends, so registering the same listener twice calls it twice.
        infoPopulatedArrayList.add(Listener);
    }

    public void setOnInfoSavedListener(infoSaved Listener)
    {
        infoSavedArrayList.add(Listener);
    }

    public void clearInfoSavedListeners()
    {
        infoSavedArrayList.clear();
    }

    public void clearInfoPopulatedListeners()
    {
        infoPopulatedArrayList.clear();
    }

    /**
     * Decodes a text frame body: byte 0 selects the charset, 0 for ISO-8859-1, 3 for UTF-8 and any
     * other value for UTF-16, where a byte order mark decides byte order; body 00 41 42 gives
     * "AB". Returns null under 2 bytes and "" if decoding throws.
     */
    private String parseTextField(byte[] buffer, int start, int size)
    {
        if (size < 2)
        {
            return null;
        }

        try
        {
            byte encoding = buffer[start + 0];

            Charset charset;
            if (encoding == 0)
            {
                charset = Charset.forName("ISO-8859-1");
            } else if (encoding == 3)
            {
                charset = Charset.forName("UTF-8");

            } else
            {
                charset = Charset.forName("UTF-16");
            }

            ByteBuffer bb = ByteBuffer.wrap(buffer, start + 1, size - 1);
            return charset.decode(bb).toString();
        } catch (Exception e)
        {
            return "";
        }
    }

    //endregion

    //region Music File Cutter

    public File Cut(int startPosition, int endPosition) throws Exception
    {
        // Positions are in seconds; a negative start or a start after the end throws, and equal
        // positions copy the tag bytes with no audio.
        if (startPosition < 0)
        {
            throw new Exception("Start position Cannot be less than zero");
        }
        if (startPosition > endPosition)
        {
            throw new Exception("Start position Cannot be greater than End position");
        }
        if (getMusicFile() == null)
        {
            return null;
        }
        // The copy goes to the external storage root; a name without ".mp3" makes substring throw.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + getMusicFile().getName();

        String newPath = path.substring(0, path.indexOf(".mp3")) + "-MP3Edit-Cut.mp3";

        File cutFile = new File(newPath);
        Log.d("test", newPath);
        cutFile.createNewFile();
        RandomAccessFile random = new RandomAccessFile(getMusicFile().getPath(), "r");
        FileInputStream inputStream = new FileInputStream(getMusicFile());
        FileOutputStream outputStream = new FileOutputStream(cutFile);

        long totalBytes = random.length() - getTagSize() - 10;

        // The leading getTagSize() + 10 bytes are copied unchanged, and the skip below counts from
        // the end of them.
        byte[] IDTagBytes = new byte[getTagSize() + 10];
        inputStream.read(IDTagBytes);
        outputStream.write(IDTagBytes);

        String[] time = getMusicLength();


        // Average rate from the whole file; for example 4,000,000 bytes over 3:20 (200 s) gives
        // 20,000 bytes per second, so cutting 10 to 20 skips 200,000 bytes and copies 200,000. A
        // duration under one second divides by zero and throws.
        int BytesPerSecond = (int) totalBytes / (60 * Integer.parseInt(time[0]) + Integer.parseInt(time[1]));

        inputStream.skip(startPosition * BytesPerSecond);

        byte[] MusicBytes = new byte[(endPosition - startPosition) * BytesPerSecond];

        inputStream.read(MusicBytes);

        outputStream.write(MusicBytes);

        random.close();
        inputStream.close();
        outputStream.close();
        return cutFile;
    }

    // Returns the duration as {minutes, seconds}
    public String[] getMusicLength()
    {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Throws when no music file is set.
        mmr.setDataSource(getMusicFile().getPath());

        // For example, 200500 ms gives {"3", "20"}.
        long milliseconds = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        String seconds = (milliseconds % 60000) / 1000 + "";
        String minutes = milliseconds / 60000 + "";

        // release() declares IOException on newer SDKs; nothing is left to clean up if it fails.
        try
        {
            mmr.release();
        } catch (IOException e)
        {
        }
        return new String[]{minutes, seconds};

    }

    //endregion

    //region ID3Tags EDit

    public String getTagValue(TagType type)
            throws NotInitializedException
    {
        // Returns the value of the first frame whose type matches; with none, a per-type default.
        if (!Initialized)
        {
            throw new NotInitializedException();
        }

        for (IID3Tag frame : tagArrayList)
        {
            if (frame.getID3TagFrame() == type)
            {
                return frame.getValue();
            }
        }
        if (type == TagType.Track)
        {
            return "0";
        } else if (type == TagType.Year)
        {
            return "0000";
        } else if (type == TagType.Genre)
        {
            return "Other";
        } else
        {
            return "Unknown";
        }
    }

    /**
     * Replaces the file and starts a new parse; Initialized keeps its previous value until that
     * parse ends.
     */
    public void setMusicFile(File musicFile)
    {
        this.musicFile = musicFile;

        collectTagsAsync();
    }

    /**
     * Used after saving to external storage, so the frames in memory stay as they are.
     */
    private void setMusicFileWithoutReading(File musicFile)
    {
        this.musicFile = musicFile;
    }

    public void clearTags()
    {
        if (tagArrayList != null)
        {
            tagArrayList.clear();
        }
    }

    /**
     * Returns the image of the first Artwork frame, or null when there is none.
     */
    public byte[] getArtwork()
    {
        for (IID3Tag item : tagArrayList)
        {
            if (item.getID3TagFrame() == TagType.Artwork)
            {
                return ((ID3TagPIC) item).getImage();

            }
        }
        return null;
    }

    /**
     * Removes only the first frame of the given type; nothing happens when none matches.
     */
    public void removeTag(TagType type)
    {
        int index = -1;
        for (IID3Tag item : tagArrayList)
        {
            if (item.getID3TagFrame() == type)
            {
                index = tagArrayList.indexOf(item);
                break;
            }
        }
        if (index != -1)
        {
            tagArrayList.remove(index);
        }
    }

    /**
     * Updates the first frame of the given type, or else adds one with the id for the current
     * version; for example Year on a version 2 tag adds "TYE". Types without a case here (Comment,
     * Artwork, Else) are ignored when no frame exists.
     */
    public void setTagValue(TagType type, String Value)
    {
        String FrameName = "";
        // A version below 2, as after reading a file with no tag, becomes 3 so new frames get
        // 4-character ids.
        if (TagVersion < 2)
        {
            TagVersion = 3;
        }
        boolean Found = false;
        for (IID3Tag item : tagArrayList)
        {
            if (item.getID3TagFrame() == type)
            {
                item.setValue(Value);
                Found = true;
                break;
            }
        }

        if (!Found)
        {
            switch (type)
            {
                case Year:
                {
                    FrameName = TagVersion < 3 ? "TYE" : "TYER";
                    break;
                }
                case Title:
                {
                    FrameName = TagVersion < 3 ? "TT2" : "TIT2";
                    break;
                }
                case Genre:
                {
                    FrameName = TagVersion < 3 ? "TCO" : "TCON";
                    break;
                }
                case Artist:
                {
                    FrameName = TagVersion < 3 ? "TP1" : "TPE1";
                    break;
                }
                case Album:
                {
                    FrameName = TagVersion < 3 ? "TAL" : "TALB";
                    break;
                }
                case Track:
                {
                    FrameName = TagVersion < 3 ? "TRK" : "TRCK";
                    break;
                }
                default:
                {
                    return;
                }
            }

            tagArrayList.add(TagVersion < 3 ? new ID3Tagv2(FrameName, Value)
                    : new ID3Tagv3(FrameName, Value));
        }
    }

    public void setArtwork(byte[] ArtworkBytes)
    {
        if (TagVersion < 2)
        {
            TagVersion = 3;
        }
        boolean noArtworkFrame = true;
        for (IID3Tag item : tagArrayList)
        {
            if (item.getID3TagFrame() == TagType.Artwork)
            {
                ((ID3TagPIC) item).setImage(ArtworkBytes);
                noArtworkFrame = false;
                break;
            }
        }

        if (noArtworkFrame)
        {
            // New frames are APIC unless the version is exactly 2, which takes PIC.
            ID3TagPIC artworkTag = TagVersion != 2 ?
                    new ID3TagPICv3("APIC") :
                    new ID3TagPICv2("PIC");
            if (artworkTag == null)
            {
                Log.d("test", "000000000000000000000000000000");
            } else
            {
                artworkTag.setImage(ArtworkBytes);
                tagArrayList.add(artworkTag);
            }
        }
    }

    /**
     * Sums the two size values that each frame reports, counting only frames that are not Else and
     * are not empty; 0 when none qualifies.
     */
    private int calculateTagSize()
    {
        int mp3TagSize = 0;
        for (IID3Tag item : tagArrayList)
        {
            if (item.getID3TagFrame() != TagType.Else && item.notEmpty())
            {
                mp3TagSize += item.getFrameSize() + item.getID3FrameSize();
            }
        }
        return mp3TagSize;
    }

    // Encodes the value as a 4-byte synchsafe integer
    public byte[] intToSize(int x)
    {
        // Splits x into four 7-bit groups, the synchsafe form; 357 gives 00 00 02 65, and bits
        // above the 28th are dropped.
        return new byte[]{(byte) ((x & 0x0FE00000) >> 21),
                (byte) ((x & 0x001FC000) >> 14),
                (byte) ((x & 0x00003F80) >> 7),
                (byte) ((x & 0x0000007F) >> 0)};
    }

    /**
     * onInfoSavedStart runs on the calling thread after the worker has started; onInfoSavedEnd is
     * posted to the UI thread, so a UI-thread caller always sees start first.
     */
    public void saveTagsAsync()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                saveTags();
            }
        };
        new Thread(runnable).start();
        for (infoSaved item : infoSavedArrayList)
        {
            item.onInfoSavedStart();
        }
    }

    public boolean isExternalStorageWritable()
    {
        // True only for the MEDIA_MOUNTED state.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    private void saveTags()
    {
        try
        {
            // Any version other than 2 or 3 is written as 3, so a version 4 tag is saved with a
            // version 3 header.
            if (TagVersion > 3 || TagVersion < 2)
            {
                TagVersion = 3;
            }

            boolean savedOnSDCard = false;
            Log.i("test", "can write on external : " + isExternalStorageWritable());
            Log.i("test", "ddd");
            FileOutputStream fileOutputStream;

            String initialPath = getMusicFile().getPath();
            String initialExtension = initialPath.substring(initialPath.lastIndexOf("."));
            // For example /music/song.mp3 becomes /music/song-MP3Edit.mp3; the first occurrence of
            // the extension ends the base name.
            String newPath = initialPath.substring(0, initialPath.indexOf(initialExtension)) + "-MP3Edit" + initialExtension;
            File newFile = new File(newPath);

            try
            {
                fileOutputStream = new FileOutputStream(newFile);
            } catch (IOException e)
            {
                // Fall back to external storage when the original folder is not writable
                savedOnSDCard = true;

                newPath = Environment.getExternalStorageDirectory().getPath() + "/" + newFile.getName();
                newFile = new File(newPath);
                fileOutputStream = new FileOutputStream(newFile);
            }

            FileInputStream fileInputStream = new FileInputStream(getMusicFile());
            // Drops the old tag; with TagSize 0 the whole source is copied.
            fileInputStream.skip(TagSize);

            byte[] temp = new byte[1024 * 4];


            // Version, then revision 0 and flags 0, so no unsynchronisation or extended header is
            // declared.
            byte[] HeaderBytes = new byte[]{(byte) 'I',
                    (byte) 'D',
                    (byte) '3',
                    (byte) TagVersion,
                    (byte) 0,
                    (byte) 0};

            int CalcTagSize = calculateTagSize();
            // Adds the 100 padding bytes written after the frames to the declared size.
            CalcTagSize = CalcTagSize + 100;

            byte[] ComputedSize = intToSize(CalcTagSize);

            // Above 100 only when at least one countable frame exists. Otherwise neither header nor
            // padding is written.
            if (CalcTagSize > 100)
            {
                fileOutputStream.write(HeaderBytes);
                fileOutputStream.write(ComputedSize);


                for (IID3Tag item : tagArrayList)
                {
                    if (item.getID3TagFrame() == TagType.Else)
                    {
                        continue;
                    }
                    // Frames are written only when not Else and not default.
                    if (!item.isDefault())
                    {
                        item.write(fileOutputStream);
                    }
                }
                // 100 bytes of padding
                for (int i = 0; i < 100; i++)
                {
                    fileOutputStream.write(0);
                }
            }

            int i;
            while ((i = fileInputStream.read(temp)) != -1)
            {
                fileOutputStream.write(temp, 0, i);
            }


            fileOutputStream.close();
            fileInputStream.close();

            // In place, the original is deleted and the copy renamed onto its path; in the
            // fallback the original stays and musicFile now points at the copy.
            if (!savedOnSDCard)
            {
                getMusicFile().delete();
                newFile.renameTo(getMusicFile());
            } else
            {
                setMusicFileWithoutReading(newFile);
            }

            if (savedOnSDCard)
            {
                fireOnInfoSavedEvent(Error.SDCardFilePersist);
            } else
            {
                fireOnInfoSavedEvent(Error.NoError);
            }

        } catch (NullPointerException ex)
        {
            ex.printStackTrace();
            fireOnInfoSavedEvent(Error.NoFile);
        } catch (IOException e)
        {
            e.printStackTrace();

            Log.i("test", "IO Saving Error : " + e.toString());

            fireOnInfoSavedEvent(Error.PermissionNotGranted);
        } catch (Exception e)
        {
            Log.i("test", "Saving Error : " + e.toString());
            fireOnInfoSavedEvent(Error.Unknown);
        }
    }

    /**
     * Posts the result to every infoSaved listener on the UI thread; the context must be an
     * Activity.
     */
    private void fireOnInfoSavedEvent(final Error result)
    {
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                for (infoSaved item : infoSavedArrayList)
                {
                    item.onInfoSavedEnd(result);
                }
            }
        });

    }

    /**
     * Only the first Artwork frame decides, through its notEmpty.
     */
    public boolean hasArtwork()
    {
        for (IID3Tag item : tagArrayList)
        {
            if (item.getID3TagFrame() == TagType.Artwork)
            {
                return item.notEmpty();
            }
        }
        return false;
    }
    //endregion

    //region Interfaces

    public interface infoSaved
    {
        /**
         * Runs on the thread that called saveTagsAsync.
         */
        void onInfoSavedStart();

        /**
         * Runs on the UI thread with the saving outcome.
         */
        void onInfoSavedEnd(Error result);
    }

    public interface infoPopulated
    {
        /**
         * Runs on the thread that started parsing.
         */
        void onInfoPopulatedStarted();

        /**
         * Runs on the UI thread when parsing threw.
         */
        void onInfoPopulatedError();

        /**
         * Runs on the UI thread and receives the live frame list.
         */
        void onInfoPopulatedFinished(ArrayList<IID3Tag> tagArrayList);
    }

    /**
     * Thrown by getTagValue before a successful parse; as an inner class it needs an MP3File
     * instance to create.
     */
    public class NotInitializedException extends Exception
    {
        public NotInitializedException()
        {
            super("Class Not Initialized, Cannot look up for tags.");
        }
    }

    //endregion
}
