/*
 * Stores string key/value pairs in SQLite through SQLiteOpenHelper, in table keyval and in table
 * bletrs keyed by skey. getValue writes an empty value for a missing key, so later setValue calls
 * for it take the update path. setValue updates and inserts only when no row matched. addCtrl and
 * delBleCtrl insert and delete rows in bletrs, and query runs an arbitrary query.
 */
package com.mivenex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    private Context myContent;
    public static final String TABLE = "keyval";
    public static final String TABLE_TRSLOG = "bletrs";

    public static final String[] columns = {"val"};


    /**
     * key is the primary key, so inserting an existing key is rejected. setValue therefore tries
     * update first.
     */
    public static final String CREATE_KeyVal = "CREATE TABLE if not exists keyval (key text primary key"
            + ",val text "
            + ")";

    public static final String CREATE_TRSLOG = "create table if not exists "+ TABLE_TRSLOG +
                                               " (skey text primary key, " +
                                               "val text)";

    public MyDatabaseHelper( Context context, String name ,SQLiteDatabase.CursorFactory factory, int version){
        super( context, name, factory, version );
        myContent = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_KeyVal);
            db.execSQL(CREATE_TRSLOG);
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL(CREATE_KeyVal);
            db.execSQL(CREATE_TRSLOG);
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty stored value counts as missing, so the default val is returned in both cases.
     */
    public String getValue(String key, String val) {
        String ztmp  = getValue(key);
        if( ztmp.isEmpty() ) return val;
        else return ztmp;
    }

    public String getValue(String key) {
        String ztmp = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cu = db.query( TABLE, columns, "key = ?", new String[]{key}, null, null, null, null );
        // key is unique, so there is at most one row and the method returns on the first.
        while( cu.moveToNext() ) {
            ztmp= cu.getString( cu.getColumnIndex( "val" ) );
            cu.close();
            return ztmp;
        }
        cu.close();

        // Each read of an unknown key leaves a row holding an empty value behind.
        setValue(key, ztmp);
        return ztmp;
    }

    public void setValue(String key , String val) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values  = new ContentValues();
        values.put("val", val);
        // update returns the number of changed rows. 0 means the key is absent, so the row is
        // inserted instead.
        int ups = db.update(TABLE, values, "key=?", new String[] {key});
        if(ups==0) {
            addValue(key, val);
        }
    }

    public void addValue(String key , String val ) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("key", key);
        values.put("val", val);
        db.insert( TABLE, null, values );
    }

    public int addCtrl(String key , String val) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("skey", key);
        values.put("val", val);
         // Returns the new row id cast to int, or -1 when insert fails, for example on a duplicate
         // skey.
         return (int)db.insert( TABLE_TRSLOG, null, values );
    }

    /**
     * Returns the number of deleted rows, 0 for an unknown key, or -1 if the delete throws.
     */
    public int delBleCtrl( String key ){
        SQLiteDatabase db= getWritableDatabase();
        try {
            int cnt  = db.delete(TABLE_TRSLOG, "skey=?", new String[]{key});
            return cnt;
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Opens a writable database even for reads. The caller owns the returned Cursor and must close
     * it.
     */
    public Cursor query(String table, String[] cols, String sql, String[] args, String grp, String sort1, String sort2, String limt){
        SQLiteDatabase slqdatabase = this.getWritableDatabase();
        return slqdatabase.query(table, cols, sql, args, grp, sort1, sort2, limt);
    }
}
