/*
 * EPG calls onScrollEnd when a fling ends, and the click methods with a row and an index into
 * getPrograms.
 */
package epgcore;

import epgmodel.ChannelItem;
import epgmodel.ProgramItem;

/** Taps and scroll ends reported by the EPG grid. */
public interface EpgClickListener {

    void onScrollEnd();

    void onChannelClick(int position, ChannelItem channel);

    void onProgramClick(int channelPosition, int programPosition, ProgramItem program);
}
