/*
 * Holds one video of the server's movie list, set once in the constructor and read through
 * getters; VideoListFrag shows the name in a row.
 */
package de.norrenor.cardboard.data;

/**
 * One video of the server's movie list.
 */
public class VideoEntry {

    private String name;
    /**
     * Appended to the server URL and the movie directory in VideoListFrag to build the address
     * that is played.
     */
    private String videoID;
    private String type;
    private String dateadded;

    public VideoEntry(String name, String videoID, String type, String dateadded) {
        this.name = name;
        this.videoID = videoID;
        this.type = type;
        this.dateadded = dateadded;
    }

    public String getName() {
        return name;
    }

    public String getVideoID() {
        return videoID;
    }

    public String getType() {
        return type;
    }

    public String getDateadded() {
        return dateadded;
    }
}
