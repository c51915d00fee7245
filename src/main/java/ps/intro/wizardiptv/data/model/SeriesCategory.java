/*
 * A series category's id and name. ChannelRepository adds the favorites entry, id -5, first.
 */
package ps.intro.wizardiptv.data.model;

public class SeriesCategory {
    public int id;
    public String name;
    public String imageUrl;

    public SeriesCategory(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
