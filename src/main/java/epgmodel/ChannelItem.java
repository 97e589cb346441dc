/*
 * Holds a channel id and the name that EPG draws in the channel column; both are fixed at
 * construction.
 */
package epgmodel;

/** One channel row of the EPG grid. */
public class ChannelItem {

    private final int id;
    private final String name;

    public ChannelItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
