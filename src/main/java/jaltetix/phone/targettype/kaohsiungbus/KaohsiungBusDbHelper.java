/*
 * Creates and versions the SQLite file that KaohsiungBusDao reads and writes. The constructor only
 * prepares SQL strings; onCreate runs them for the four tables when the file is first made, and
 * onUpgrade adds KSBUS_RELATED when the version number rises.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class KaohsiungBusDbHelper extends SQLiteOpenHelper {
    private final String createStopTableSql;
    private final String createEstimateTableSql;
    private final String createNearestTableSql;

    private final String createRelatedByNameSql;
    private final String createRelatedByIdSql;
    private final String createResultTableSql;

    public KaohsiungBusDbHelper(Context context) {
        // Version 1 is the number SQLiteOpenHelper compares with the installed file; onUpgrade
        // runs only when this number is raised.
        super(context, "KaohsiungBus.db", null, 1);

        // _id is the only key; every data column is text, so duplicates and numbers-as-strings are
        // accepted.
        createStopTableSql =
                "create table if not exists KaohsiungBusSTOP(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "ID varchar(10), ProviderId varchar(20), nameZh varchar(50), gxcode varchar(10), ddesc varchar(50), departureZh varchar(50), destinationZh varchar(50) );";

        createEstimateTableSql =
                "create table if not exists KaohsiungBusEstimateTime(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "Id varchar(10), StopID varchar(20), SID varchar(20), StopName varchar(20), GoBack varchar(5), seqNo varchar(5), Value varchar(5), comeTime varchar(10), IVRNO varchar(10),carId varchar(10), EXTVoiceNo varchar(10) );";

        createNearestTableSql =
                "create table if not exists KaohsiungBusnearestSTOP(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "Id varchar(10), routeId varchar(10), nameZh varchar(50), seqNo varchar(5), pgp varchar(5), terminal varchar(5), districtId varchar(5), GoBack varchar(5), latitude varchar(30),longitude varchar(30), EXTVoiceNO varchar(20) );";

        // A view, so later inserts into the source tables reach KSBUS_RELATED. The left join
        // keeps nearest stops without a match, giving them a null ID.
        createRelatedByNameSql = "create view if not exists KSBUS_RELATED "
                + "as select B.ID, A.Id as Id_1, "
                + " A.routeId, A.nameZh, A.EXTVoiceNo "
                + " from KaohsiungBusnearestSTOP A "
                + " left join KaohsiungBusSTOP B On A.routeId=B.nameZh; ";

        // Unlike the view, this fills a table once from the rows present at creation and joins
        // routeId to the stop ID. It shares the name KSBUS_RELATED, so whichever is created first
        // makes the other's "if not exists" do nothing.
        createRelatedByIdSql = "create table if not exists KSBUS_RELATED "
                + "as select B.ID, A.Id as Id_1, "
                + " A.routeId, A.nameZh, A.EXTVoiceNo "
                + " from KaohsiungBusnearestSTOP A "
                + " left join KaohsiungBusSTOP B On A.routeId=B.ID; ";

        createResultTableSql =
                "create table if not exists ResultKaohsiungBusnearestSTOP(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "Id varchar(10), routeId varchar(10), nameZh varchar(50), seqNo varchar(5), GoBack varchar(5), latitude varchar(30),longitude varchar(30), EXTVoiceNO varchar(20), distance varchar (20),comeTime varchar(20) );";

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once for a new file; "if not exists" keeps a repeated run from failing.
        db.execSQL(createEstimateTableSql);

        db.execSQL(createStopTableSql);

        db.execSQL(createNearestTableSql);

        db.execSQL(createResultTableSql);

    }

    /**
     * Builds KSBUS_RELATED by joining nearest stops to stops on route name.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL(createRelatedByNameSql);

    }

}
