/*
 * One season's number and its episodes, in the order the panel listed them.
 */
package ps.intro.wizardiptv.data.model;

import java.util.List;

public class SeasonItem {
    public int seasonNumber;
    public List<EpisodeItem> episodes;

    public SeasonItem(int seasonNumber, List<EpisodeItem> episodes) {
        this.seasonNumber = seasonNumber;
        this.episodes = episodes;
    }
}
