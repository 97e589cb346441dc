/*
 * A plain mutable bean: both fields stay null until their setters run, and nothing checks the
 * date's format.
 */
package model;

/** One day page of a day pager: its date ("yyyy-MM-dd") and its title ("Oggi", "Domani", "Lunedì 21/12"). */
public class CalendarEntry {

    private String date;
    private String title;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
