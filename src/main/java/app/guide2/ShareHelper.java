/*
 * Builds a plain-text ACTION_SEND intent for one programme and starts it. The subject is the
 * title, and the text adds the channel name, start date and start time.
 */
package app.guide2;

import android.app.Activity;
import android.content.Intent;

import com.dalleren.guidatv.entities.ProgrammaTV;

/**
 * Shares the programme as text: title, channel, day and time.
 */
public class ShareHelper {

    public static void share(Activity activity, ProgrammaTV programma) {
        // The programme carries only a channel id, so the name is looked up in the channel
        // repository.
        String canale = ChannelRepository.getInstance(activity).getChannel(programma.getChannelId()).getName();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, programma.getTitle())
                .putExtra(Intent.EXTRA_TEXT, programma.getTitle() + " - " + canale + ", "
                        + programma.getStartDate() + " " + programma.getStartTime());
        activity.startActivity(intent);
    }
}
