package ps.intro.wizardiptv.data.model;

import java.util.List;

/**
 * A series of the panel. Its seasons come with the series' info, and are null in the lists.
 */
public class Series {
    public int id;
    public String name;
    public int num;
    public String cover;
    public String overview;
    public String cast;
    public double rating;
    public String releaseDate;
    public List<SeasonItem> seasons;

    public Series(int id, String name, int num, String cover, String overview, String cast, double rating,
                  String releaseDate, List<SeasonItem> seasons) {
        this.id = id;
        this.name = name;
        this.num = num;
        this.cover = cover;
        this.overview = overview;
        this.cast = cast;
        this.rating = rating;
        this.releaseDate = releaseDate;
        this.seasons = seasons;
    }
}
