/*
 * A drawer row's icon resource id and title, set only by the constructor, built by MainActivity
 * and handed to the drawer adapter.
 */
package app.model;

/** One row of the navigation drawer: its icon and its title. */
public class DrawerItem {

    private int iconRes;
    private String title;

    public DrawerItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
