/*
 * Creates the local SQLite schema for RSS feeds and their items.
 */
package jaltetix.phone.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens rssdb.db at schema version 1; onCreate runs only when the file does not exist yet.
 */
public final class RssDatabaseHelper extends SQLiteOpenHelper {
    public RssDatabaseHelper(Context appContext) {
        super(appContext, "rssdb.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // rssid is the autoincrement key; RSS_content rows carry the same rssid value.
        db.execSQL("CREATE TABLE RSS_feeds (rssid integer  NOT NULL  PRIMARY KEY AUTOINCREMENT DEFAULT 0,url Varchar(255)  NOT NULL,title Varchar(255),description Varchar(255),last_update Timestamp  DEFAULT NULL,publisher Varchar(100) DEFAULT NULL)");
        // The composite key (rssid, guid) lets a guid appear once per feed; the read and favorite
        // flags start false.
        db.execSQL("CREATE TABLE RSS_content (rssid integer  DEFAULT 0,guid Varchar(255) NOT NULL DEFAULT '',title Varchar(255) DEFAULT '',description TEXT DEFAULT '',link TEXT DEFAULT '',pubdate TEXT DEFAULT '',is_read Boolean  DEFAULT false,  is_favorite Boolean DEFAULT false,  Primary Key(rssid, guid))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
