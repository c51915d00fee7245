package ps.intro.wizardiptv.data.model;

import java.util.List;

/**
 * A live category of the panel. Ids -5 (favorites) and -1 (all channels) are the screens' own
 * entries.
 */
public class Category {
    public int id;
    public String name;
    public String imageUrl;
    public int parentId;
    public int channelCount;
    public List<Channel> channels;

    public Category(int id, String name, String imageUrl, int parentId, int channelCount, List<Channel> channels) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.parentId = parentId;
        this.channelCount = channelCount;
        this.channels = channels;
    }
}
