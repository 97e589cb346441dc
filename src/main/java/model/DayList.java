package model;

import java.util.ArrayList;

/** The day pages of a day pager. */
public class DayList extends ArrayList<CalendarEntry> {
}
