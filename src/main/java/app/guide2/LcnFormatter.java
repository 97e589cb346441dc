/*
 * Turns a channel's numbers into the label shown beside it; formatLcn makes the same call.
 */
package app.guide2;

import com.dalleren.guidatv.entities.Canale;

/**
 * The channel number shown beside a channel: its LCN, else its alternate LCN, else "" (9999 marks
 * a missing number, and an unknown channel has none).
 */
public class LcnFormatter {

    public static String format(Canale canale) {
        if (canale == null) {
            return "";
        }
        // An lcn of 9999 with an alternate of 21 gives "21", and two 9999s give an empty label.
        if (canale.getLcn() != 9999) {
            return Integer.toString(canale.getLcn());
        }
        return canale.getAlternateLcn() != 9999 ? Integer.toString(canale.getAlternateLcn()) : "";
    }

    public static String formatLcn(Canale canale) {
        return format(canale);
    }
}
