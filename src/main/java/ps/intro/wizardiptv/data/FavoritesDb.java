/*
 * Keeps favorites in one SQLite table in favorites.db, whose auto-increment id records insertion
 * order. It answers ChannelRepository's add, remove, lookup and per-type listing calls
 * synchronously on the calling thread. Rows are matched on stream_id and type together, so one
 * stream id can be a favorite under several types.
 */
package ps.intro.wizardiptv.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ps.intro.wizardiptv.data.model.FavoriteItem;

/**
 * The favorites of every type, kept in SQLite. An item is known by its stream id and type.
 */
public class FavoritesDb extends SQLiteOpenHelper {

    private static final String TABLE = "favorites";

    public FavoritesDb(Context context) {
        // Schema version 1. onUpgrade is empty, so a version change would run no migration.
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, stream_id INTEGER,"
                + " name TEXT, icon TEXT, category_id TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isFavorite(int streamId, int type) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id"}, "stream_id = ? AND type = ?",
                new String[]{"" + streamId, "" + type}, null, null, null);
        try {
            // True when at least one matching row exists.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void addFavorite(FavoriteItem item) {
        ContentValues values = new ContentValues();
        values.put("stream_id", item.streamId);
        values.put("name", item.name);
        values.put("icon", item.icon);
        values.put("category_id", item.categoryId);
        values.put("type", item.type);
        // Nothing makes stream_id and type unique, so adding an existing favorite inserts a second
        // row. removeFavorite deletes all matching rows at once.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void removeFavorite(int streamId, int type) {
        getWritableDatabase().delete(TABLE, "stream_id = ? AND type = ?", new String[]{"" + streamId, "" + type});
    }

    /**
     * The favorites of one type, oldest first.
     */
    public List<FavoriteItem> getFavorites(int type) {
        List<FavoriteItem> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "stream_id", "name", "icon", "category_id", "type"},
                "type = ?", new String[]{"" + type}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                items.add(new FavoriteItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
