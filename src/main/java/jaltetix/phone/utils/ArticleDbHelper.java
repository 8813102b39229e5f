/*
 * Declares the SQLite database "article.db" at schema version 1, whose onCreate makes the single
 * table lp_article, keyed by a unique, non-null nodeId string.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the LP article nodes that ArticleNodeChecker looks up.
 */
public final class ArticleDbHelper extends SQLiteOpenHelper {

    public ArticleDbHelper(Context context) {
        super(context, "article.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps this statement harmless if the table is already there, and the
        // primary key means a nodeId can appear at most once.
        db.execSQL("CREATE TABLE IF NOT EXISTS lp_article(nodeId Varchar(255) NOT NULL PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
