/*
 * A movie category's id and name. ChannelRepository puts the favorites entry, id -5, first.
 */
package ps.intro.wizardiptv.data.model;

public class VodCategory {
    public int id;
    public String name;
    public String imageUrl;

    public VodCategory(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
