/*
 * Local SQLite store of keep-site branches in the KeepSiteInfo table. The database is opened
 * through AppDatabaseHelper, and the table is created if missing when the object is built. The
 * find methods query the table, map each row to a Branch with readBranch, and return a list or a
 * single branch; they swallow exceptions and return an empty list or null. The find methods close
 * the shared connection in their finally blocks while count does not, so an instance serves at
 * most one find call, and count must come before it.
 */
package jaltetix.phone.lbs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.targettype.hylib.AppDatabaseHelper;

/**
 * 	寄存書庫本地端資訊資料庫
 *
 */

public final class KeepSiteDatabase
{
	public SQLiteDatabase database;
	private final String tableName ="KeepSiteInfo";
	/**
	 * strokeCount is the only integer column, so ordering by it is numeric rather than textual.
	 */
	private final String createSql ="create table if not exists KeepSiteInfo(name varchar(50) not null, district varchar(200),strokeCount int, keepsiteId varchar(50) not null, longitude varchar(50), latitude varchar(50), address varchar(50), tel varchar(50), period varchar(50) );";

	public KeepSiteDatabase(final Context context)
	{
		final AppDatabaseHelper helper	=	new AppDatabaseHelper(context);
		database = helper.getWritableDatabase();

		// 建立table
		database.execSQL(createSql);
	}

	public final int count()
	{
		int result =	0;

		Cursor c	=	null;
		try
		{
			// Loads every row just to read the row count. An empty table leaves moveToFirst false
			// and the result 0, and any exception also yields 0.
			c	=	database.query(tableName, null, null,null, null, null, null);
			if(c.moveToFirst())
			{
				result	=	c.getCount();
			}
		}
		catch(Exception e)
		{
			new StringBuilder("findBranchLibrarySize exception...").append(e.getMessage());
		}
		finally
		{
			if(c != null) c.close();
			SQLiteDatabase.releaseMemory();
		}
		return result;
	}

	public final List<Branch> findAllByStroke(String search)
	{
		final List<Branch> result	=	new ArrayList<Branch>();

		Cursor myCursor =	null;
		try
		{
			myCursor=database.query(tableName, null,null,null, null, null,"strokeCount, name");

			// A null or blank search keeps the unfiltered query. Otherwise the term, wrapped in %,
			// is matched as a substring of name or address, and any % or _ inside it acts as a
			// LIKE wildcard. Rows come out sorted by stroke count, then by name.
			if(search!=null && search.trim().length()>0)
			{
				myCursor=database.query(tableName, null,"name like ? or address like ?",new String[]{"%" + search + "%", "%" + search + "%"}, null, null,"strokeCount, name");
			}

			if(myCursor.moveToFirst())
			{
				for(int i=0;i<myCursor.getCount();i++)
				{
					Branch b	=	readBranch(myCursor);

					result.add(b);
					myCursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			new StringBuilder("findAllBranchLibraryByStroke exception...").append(e.getMessage());
		}
		finally
		{
			if(myCursor != null) myCursor.close();
			database.close();
			SQLiteDatabase.releaseMemory();
		}

		return result;
	}

	public final List<Branch> findAllByDistrict(String search)
	{
		final List<Branch> result	=	new ArrayList<Branch>();

		Cursor myCursor =	null;
		try
		{
			// Sorted by district first and stroke count within it. Equal districts therefore come
			// out adjacent, which the district grouping in BranchListAdapter relies on.
			myCursor=database.query(tableName, null,null,null, null, null,"district,strokeCount");

			if(search!=null && search.trim().length()>0)
			{
				myCursor=database.query(tableName, null,"name like ? or address like ?",new String[]{"%" + search + "%", "%" + search + "%"}, null, null,"district,strokeCount");
			}

			if(myCursor.moveToFirst())
			{
				for(int i=0;i<myCursor.getCount();i++)
				{
					Branch b	=	readBranch(myCursor);

					result.add(b);
					myCursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			new StringBuilder("findAllBranchLibraryByDistrict exception...").append(e.getMessage());
		}
		finally
		{
			if(myCursor != null) myCursor.close();
			database.close();
			SQLiteDatabase.releaseMemory();
		}

		return result;
	}

	public final Branch findByKeepSiteId(String keepSiteId)
	{
		Cursor myCursor	=	null;
		Branch b		=	null;
		try
		{
			myCursor=database.query(tableName, null,"keepsiteId=?",new String[]{keepSiteId}, null, null,null);

			if(myCursor.moveToFirst())
			{
				// Each matching row overwrites b, so with duplicate keepsiteId values the last row
				// returned wins. No match leaves the result null.
				for(int i=0;i<myCursor.getCount();i++)
				{
					b= readBranch(myCursor);

					myCursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			new StringBuilder("findBranchLibraryByKeepSiteId exception...").append(e.getMessage());
		}
		finally
		{
			if(myCursor != null) myCursor.close();
			database.close();
			SQLiteDatabase.releaseMemory();
		}

		return b;
	}

	private static Branch readBranch(final Cursor c)
	{
		final Branch result = new Branch();

		// Columns are looked up by name, so the column order in createSql does not matter here.
		result.address	=	c.getString(c.getColumnIndex("address"));
		result.district	= 	c.getString(c.getColumnIndex("district"));
		result.keepsiteId	= 	c.getString(c.getColumnIndex("keepsiteId"));
		result.latitude	= 	c.getString(c.getColumnIndex("latitude"));
		result.longitude	= 	c.getString(c.getColumnIndex("longitude"));
		result.name	= 	c.getString(c.getColumnIndex("name"));
		result.period	= 	c.getString(c.getColumnIndex("period"));
		// The integer column is turned back into a string to fit Branch's string field.
		result.strokeCount	= 	String.valueOf(c.getInt(c.getColumnIndex("strokeCount")));
		result.tel	= 	c.getString(c.getColumnIndex("tel"));

		return result;
	}
}
