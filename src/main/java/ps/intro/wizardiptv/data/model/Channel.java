package ps.intro.wizardiptv.data.model;

import ps.intro.wizardiptv.data.ChannelRepository;

/**
 * A live stream of the panel.
 */
public class Channel {
    public int id;
    public String name;
    public String logo;
    public int num;
    public String categoryId;
    public int tvArchive;
    public boolean favorite;

    public Channel(int id, String name, String logo, int num, String categoryId, int tvArchive, boolean favorite) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.num = num;
        this.categoryId = categoryId;
        this.tvArchive = tvArchive;
        this.favorite = favorite;
    }

    /**
     * The live stream of this channel on the account's panel.
     */
    public String getStreamUrl() {
        return ChannelRepository.getInstance().streamUrl("live", id, "ts");
    }
}
