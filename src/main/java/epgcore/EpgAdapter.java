/*
 * Positions run from 0 to getChannelCount() − 1. EPG calls all three methods from setAdapter, tap
 * and onDraw.
 */
package epgcore;

import java.util.List;

import epgmodel.ChannelItem;
import epgmodel.ProgramItem;

/** The data the EPG grid draws: channel rows, each with its programmes in time order. */
public interface EpgAdapter {

    int getChannelCount();

    ChannelItem getChannel(int position);

    List<ProgramItem> getPrograms(int channelPosition);
}
