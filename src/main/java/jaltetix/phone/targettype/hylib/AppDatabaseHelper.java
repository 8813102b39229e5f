/*
 * Opens the local SQLite database file and, when the file is first created, builds its single
 * SpecifiedBook table.
 */
package jaltetix.phone.targettype.hylib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 應用程式資料庫
 */
public final class AppDatabaseHelper extends SQLiteOpenHelper
{
    // 定義 SQLiteOpenHelper 建構需要的物件
    private static final String AppDatabaseName = "appdb.db";
    /**
     * onUpgrade is empty, so raising this number would change no tables.
     */
    private static final int AppDatabaseVersion = 1;

    public AppDatabaseHelper(Context context)
    {
        super(context, AppDatabaseName, null, AppDatabaseVersion);
    }

    /**
     * DB 不存在時，執行初始化的資料表與 Rows
     */
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // 建立指定資料
        String sqlSpecifiedBook = "CREATE Table SpecifiedBook(scId INTEGER PRIMARY KEY,courseName TEXT,department TEXT,teacherName TEXT,numOfBooks INTEGER)";
        // Runs only when the database file does not exist yet; later schema changes would need
        // onUpgrade.
        db.execSQL(sqlSpecifiedBook);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
