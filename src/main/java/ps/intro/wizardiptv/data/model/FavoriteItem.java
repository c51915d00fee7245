/*
 * A plain row of the favorites table. id is the database's own key, while streamId and type
 * identify the favorite; the empty constructor lets callers fill fields one by one.
 */
package ps.intro.wizardiptv.data.model;

/**
 * A stored favorite. type: 1 channel, 2 movie, 3 series.
 */
public class FavoriteItem {
    public int id;
    public int streamId;
    public String name;
    public String icon;
    public String categoryId;
    public int type;

    public FavoriteItem() {
    }

    public FavoriteItem(int id, int streamId, String name, String icon, String categoryId, int type) {
        this.id = id;
        this.streamId = streamId;
        this.name = name;
        this.icon = icon;
        this.categoryId = categoryId;
        this.type = type;
    }
}
