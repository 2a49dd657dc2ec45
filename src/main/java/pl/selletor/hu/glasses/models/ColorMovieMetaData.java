/*
 * Serializable description of one color movie, plus a parameter object that preallocates one empty
 * entry per movie slot so that callers can fill the entries in place.
 */
package pl.selletor.hu.glasses.models;

import java.io.Serializable;
import java.util.Date;

public class ColorMovieMetaData implements Serializable {
    public long colorMovieId = 0;
    public long userId = 0;
    public Date createDate = null;
    public long timeLength = 0;
    public int type = 0;
    public String title = null;
    public String username = null;

    /**
     * These static fields are not final, so a change to COLOR_MOVIE_COUNT affects only params
     * created after it.
     */
    public static int COLOR_MOVIE_COUNT = 5;
    public static int RAW_LENGTH = 116;
    public static int RAW_LENGTH_V2 = 84;

    public static int COLOR_MOVIE_MERGE_SET_MOVIE = 1;
    public static int COLOR_MOVIE_MERGE_CLEAR = 2;
    public static int COLOR_MOVIE_MERGE_RESERVE_PREVIOUS = 3;

    public ColorMovieMetaData() {
    }

    /**
     * timeLength arrives as an int and is widened to the long field.
     */
    public ColorMovieMetaData(long colorMovieId, long userId, Date createDate, int timeLength, int type, String title, String username) {
        this.colorMovieId = colorMovieId;
        this.userId = userId;
        this.createDate = createDate;
        this.timeLength = timeLength;
        this.type = type;
        this.title = title;
        this.username = username;
    }

    public static class ColorMovieMetaDataParam implements Serializable {
        /**
         * The length comes from COLOR_MOVIE_COUNT, five here, and the constructor fills every slot
         * with an empty instance, so no entry is null.
         */
        public ColorMovieMetaData[] colorMovieMetaData = new ColorMovieMetaData[ColorMovieMetaData.COLOR_MOVIE_COUNT];
        public int userColorMovieOutDated = 0;

        public ColorMovieMetaDataParam() {
            for (int i = 0; i < this.colorMovieMetaData.length; i++) {
                this.colorMovieMetaData[i] = new ColorMovieMetaData();
            }
        }
    }
}
