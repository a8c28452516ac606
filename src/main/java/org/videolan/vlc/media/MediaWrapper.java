package org.videolan.vlc.media;

import android.net.Uri;

import org.videolan.libvlc.Media;

/**
 * One song: its location (the Uri as a string, file: for local files) and its tags. Without a
 * title the file name stands in for it.
 */
public class MediaWrapper {
    private final Uri mUri;
    private final String mLocation;
    private String mTitle;
    private String mDisplayTitle;
    private String mArtist;
    private String mAlbum;
    private String mGenre;
    private String mArtworkURL;
    private long mLength = 0;
    private long mLastModified = 0;

    public MediaWrapper(Uri uri) {
        if (uri == null)
            throw new NullPointerException("uri was null");
        mUri = uri;
        mLocation = uri.toString();
    }

    /**
     * Takes the tags and the length of a parsed media.
     */
    public MediaWrapper(Media media) {
        this(media.getUri());
        mTitle = media.getMeta(Media.Meta.Title);
        mArtist = media.getMeta(Media.Meta.Artist);
        mAlbum = media.getMeta(Media.Meta.Album);
        mGenre = media.getMeta(Media.Meta.Genre);
        mArtworkURL = media.getMeta(Media.Meta.ArtworkURL);
        mLength = Math.max(media.getDuration(), 0);
    }

    /**
     * A media as MediaDatabase stored it.
     */
    public MediaWrapper(Uri uri, long length, String title, String artist, String album,
                        String genre, String artworkURL, long lastModified) {
        this(uri);
        mLength = length;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mGenre = genre;
        mArtworkURL = artworkURL;
        mLastModified = lastModified;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getLocation() {
        return mLocation;
    }

    /**
     * The display title if one was set, else the tag title, else the file name without its
     * extension.
     */
    public String getTitle() {
        if (mDisplayTitle != null)
            return mDisplayTitle;
        if (mTitle != null)
            return mTitle;
        String fileName = getFileName();
        int end = fileName.lastIndexOf('.');
        return end <= 0 ? fileName : fileName.substring(0, end);
    }

    /**
     * The title tag alone, without the fallbacks.
     */
    String getTagTitle() {
        return mTitle;
    }

    public void setDisplayTitle(String title) {
        mDisplayTitle = title;
    }

    private String getFileName() {
        String segment = mUri.getLastPathSegment();
        return segment != null ? segment : mLocation;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getGenre() {
        return mGenre;
    }

    /**
     * Local media: the path of the cover file; remote media: the server's art URL.
     */
    public String getArtworkURL() {
        return mArtworkURL;
    }

    public void setArtworkURL(String artworkURL) {
        mArtworkURL = artworkURL;
    }

    /**
     * Length in milliseconds, 0 when unknown.
     */
    public long getLength() {
        return mLength;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }
}
