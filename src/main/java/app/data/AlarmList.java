/*
 * An ArrayList of ProgrammaTV with a fixed serialVersionUID, so a serialized list stays readable
 * as long as the class stays compatible.
 */
package app.data;

import com.dalleren.guidatv.entities.ProgrammaTV;

import java.util.ArrayList;

/** The programmes with a reminder set; AlarmScheduler keeps it in the private file "stateAlarm". */
public class AlarmList extends ArrayList<ProgrammaTV> {

    private static final long serialVersionUID = 1L;
}
