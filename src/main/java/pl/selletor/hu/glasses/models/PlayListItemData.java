/*
 * Display row for a play list entry; it starts invalid, with an empty title, subtitle and time
 * text.
 */
package pl.selletor.hu.glasses.models;

public class PlayListItemData {
    public boolean valid;
    public String title = "";
    public String subtitle = "";
    public String timeLengthString;
    public int stopIcon = 0;

    public PlayListItemData() {
        setTimeLength(0);
        stopIcon = 0;
        valid = false;
    }

    /**
     * Treats the value as seconds and prints minutes and two-digit seconds: 125 gives 2:05 and
     * 3600 gives 60:00, while zero or less gives an empty string.
     */
    public void setTimeLength(long timeLength) {
        long timeLengthSec = timeLength % 60;
        long timeLengthMin = timeLength / 60;

        if (timeLength > 0) {
            this.timeLengthString = String.format("%d:%02d",timeLengthMin, timeLengthSec);
        }
        else {
            this.timeLengthString = "";
        }
    }
}
