/*
 * A plain holder of one movie as ChannelRepository builds it. movieUrl is already the full stream
 * URL, and releaseDate, overview and cast are empty strings when the movie came from a category
 * list rather than from its info.
 */
package ps.intro.wizardiptv.data.model;

/**
 * A VOD stream of the panel. The details (date, overview, cast) come with the movie's info.
 */
public class Movie {
    public int id;
    public String name;
    public int num;
    public String poster;
    public String categoryId;
    public String releaseDate;
    public String overview;
    public String cast;
    public double rating;
    public String movieUrl;

    public Movie(int id, String name, int num, String poster, String categoryId, String releaseDate,
                 String overview, String cast, double rating, String movieUrl) {
        this.id = id;
        this.name = name;
        this.num = num;
        this.poster = poster;
        this.categoryId = categoryId;
        this.releaseDate = releaseDate;
        this.overview = overview;
        this.cast = cast;
        this.rating = rating;
        this.movieUrl = movieUrl;
    }
}
