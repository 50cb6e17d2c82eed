/*
 * Stores favourite streams and group ids in a local SQLite database through SQLiteOpenHelper. The
 * constructor prepares the file path, then opens a writable database that every later method uses.
 * That open call runs onCreate for a new database, or onUpgrade when the stored version is lower
 * than 2. The insert methods add rows, the has methods check whether a row exists, and the delete
 * methods remove rows. getFavourites reads back the rows of type 1 as StreamItem objects.
 */
package com.britetro.alwan.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.models.StreamItem;

import java.io.File;
import java.util.ArrayList;

public class AppDatabase extends SQLiteOpenHelper{

    /**
     * Copied once when the class loads; later changes to AppConfig.databasePath or databaseName
     * have no effect here.
     */
    private final static String databasePath = AppConfig.databasePath;
    /**
     * If the version is raised, existing installs run onUpgrade, which drops both tables and all
     * the data in them.
     */
    private final static int databaseVersion = 2;
    private final static String databaseName = AppConfig.databaseName;
    private SQLiteDatabase database;
    private Context context;
    public AppDatabase(Context context){
        super(context, databaseName, null, databaseVersion);
        try {
            // If nothing exists at the path, an empty file is created there. If a non-directory
            // exists at the path, it is opened or created as an SQLite database and then closed.
            // Every exception here is only logged, so construction continues.
            File dir = new File(databasePath);
            if (!dir.exists()) {
                dir.createNewFile();
            }
            if (dir.exists() && !dir.isDirectory())
                SQLiteDatabase.openOrCreateDatabase(databasePath, null).close();
        } catch (SQLiteException ex)
        {
            Log.d("Exception:%s", ex.getMessage());
        }
        catch (Exception e) {
            Log.d("Exception:%s", e.getMessage());
        }


        // This first call is what makes SQLiteOpenHelper run onCreate or onUpgrade. The handle it
        // returns is kept for every query and write that follows.
        this.database = this.getWritableDatabase();

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Neither table has a primary key or a unique constraint, so inserting the same id
            // twice stores two rows; hasFavourite and hasGroup are the checks for whether a row is
            // already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS table_favourite(" +
                    "id varchar(100), title varchar(200), " +
                    "image varchar(1024), url varchar(1024), type integer);");
            db.execSQL("CREATE TABLE IF NOT EXISTS table_groups(" +
                    "id varchar(100), title varchar(200));");
        } catch (SQLiteException ex)
        {
            Log.e("TAG", ex.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drops both tables, with their rows, before recreating them, so an upgrade keeps no
            // saved favourites or groups.
            db.execSQL("DROP TABLE IF EXISTS table_favourite");
            db.execSQL("DROP TABLE IF EXISTS table_groups");

            onCreate(db);
        } catch (SQLiteException ex)
        {
            Log.e("TAG", ex.getMessage());
        }
    }

    public void insertGroup(MediaGroup group) {
        try {
            ContentValues values = new ContentValues();

            values.put("id", group.getId());
            values.put("title", group.getTitle());

            // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing, and
            // that return value is ignored here.
            database.insert("table_groups", null, values);
        } catch (SQLiteException ex)
        {
            Log.e("TAG", ex.getMessage());
        }
    }

    public void insertFavourite(StreamItem item, int type) {
        try {
            ContentValues values = new ContentValues();

            values.put("id", item.getId());
            values.put("title", item.getTitle());
            values.put("url", item.getUrl());
            values.put("image", item.getImage());
            values.put("type", type);

            database.insert("table_favourite", null, values);

        } catch (SQLiteException ex)
        {
            Log.e("TAG", ex.getMessage());
        }
    }

    /**
     * The id is quoted with sqlEscapeString. String.valueOf turns a null id into the text "null",
     * so a null id matches only a row whose id is that text. Returns true when at least one row
     * has the same id and type.
     */
    public boolean hasFavourite(StreamItem item, int type) {
        String sql = "select * from table_favourite where id = " +
                DatabaseUtils.sqlEscapeString(String.valueOf(item.getId())) + " and type = '" + type + "'";
        Cursor cursor = database.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Same check as hasFavourite, but on id alone in table_groups.
     */
    public boolean hasGroup(MediaGroup group) {
        String sql = "select * from table_groups where id = " +
                DatabaseUtils.sqlEscapeString(String.valueOf(group.getId()));
        Cursor cursor = database.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return true;
            }
            else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns true whenever delete does not throw, including when no row matched, because the
     * count of deleted rows is not checked. The id is passed as a bound argument and the type is
     * written into the clause.
     */
    public boolean deleteFavourite(StreamItem item, int type) {
        try{
            database.delete("table_favourite", "id=?and type="+type, new String[] { item.getId() });
            return true;
        }catch (Exception ex) {
            return false;
        }
    }

    public boolean deleteGroup(MediaGroup group) {
        try{
            database.delete("table_groups", "id=?", new String[] { group.getId() });
            return true;
        }catch (Exception ex) { 
            return false;
        }
    }

    /**
     * Reads only rows whose type is 1 and walks the cursor getCount() times, moving forward after
     * each row. An empty table gives an empty list. The type column is not copied into the items
     * because StreamItem has no field for it.
     */
    public ArrayList<StreamItem> getFavourites() {
        String sql = "select * from table_favourite where type ='1'";
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        ArrayList<StreamItem> list = new ArrayList<>();
        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                StreamItem item = new StreamItem();
                item.setId(cursor.getString(cursor.getColumnIndex("id")));
                item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                item.setImage(cursor.getString(cursor.getColumnIndex("image")));
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));

                list.add(item);
                cursor.moveToNext();
            }
            return list;
        } finally {
            cursor.close();
        }
    }
}
