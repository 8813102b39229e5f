/*
 * Reports whether a node id is absent from the lp_article table, using the database from
 * ArticleDbHelper.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class ArticleNodeChecker {
    private ArticleDbHelper dbHelper;

    public ArticleNodeChecker(Context context){
        dbHelper = new ArticleDbHelper(context);
    }

    public boolean isNodeNew(String nodeId){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c1 = db.query("lp_article", new String[]{"nodeId"},
                "nodeId=?", new String[]{nodeId},
                null, null, null);
        // Any matching row means the id is not new; an empty result means it is.
        if (c1.moveToFirst()) {
            return false;
        }else{
            return true;
        }
    }
}
