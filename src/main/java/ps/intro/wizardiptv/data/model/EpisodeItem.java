/*
 * One episode of a season: its panel stream id, its number within the season, and the file
 * extension that getUrl puts on the series stream URL.
 */
package ps.intro.wizardiptv.data.model;

import ps.intro.wizardiptv.data.ChannelRepository;

public class EpisodeItem {
    public int id;
    public int episodeNumber;
    public String extension;

    public EpisodeItem(int id, int episodeNumber, String extension) {
        this.id = id;
        this.episodeNumber = episodeNumber;
        this.extension = extension;
    }

    /**
     * The episode's stream on the account's panel.
     */
    public String getUrl() {
        return ChannelRepository.getInstance().streamUrl("series", id, extension);
    }
}
