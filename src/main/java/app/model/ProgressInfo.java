/*
 * A mutable holder of a programme's length and elapsed minutes; getTotal and getElapsed are second
 * names for getMax and getProgress and read the same two fields.
 */
package app.model;

/** How far a programme has run: its length and the minutes elapsed, both in minutes. */
public class ProgressInfo {

    private int max;
    private int progress;

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTotal() {
        return max;
    }

    public int getElapsed() {
        return progress;
    }
}
