package com.mivorio.dev137436.app221868;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The tags of an audio file (its ID3v2 tag), as shown in the track-info dialog.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the ID3v2 tag at the start of an audio file; null when the file has none or it
     * cannot be parsed.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // The header is 10 bytes: "ID3", 2 version bytes, 1 flag byte and 4 size bytes; a shorter
        // stream throws EOFException.
        data.readFully(header);
        if ( header[0] != 'I' || header[1] != 'D' || header[2] != '3' ) {
            return null;
        }
        // The tag size is stored as four 7-bit bytes; a footer (flag 0x10) adds 10 bytes.
        int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
        if ( (header[5] & 0x10) != 0 ) {
            size += 10;
        }
        // Example: size bytes 00 00 02 01 give (2 << 7) | 1 = 257, so the parser receives 267
        // bytes including the header.
        byte[] tag = new byte[10 + size];
        System.arraycopy(header, 0, tag, 0, 10);
        data.readFully(tag, 10, size);
        try {
            ID3v2 id3 = ID3v2TagFactory.createTag(tag);
            return new TrackInfo(id3.getArtist(), id3.getAlbum(), id3.getYear());
        }
        catch (Exception exc) {
            return null;
        }
    }
}
