/*
 * Holds immutable values. EPG places the box from start to end through timeToX and draws the title
 * clipped inside it. If the end is not after the start, the box has no tap area.
 */
package epgmodel;

/** One programme box of the EPG grid: start and end in epoch millis, title and key (ProgrammaTV.getKey()). */
public class ProgramItem {

    private final long startMillis;
    private final long endMillis;
    private final String title;
    private final String key;

    public ProgramItem(long startMillis, long endMillis, String title, String key) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.title = title;
        this.key = key;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }
}
