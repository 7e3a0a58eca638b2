/*
 * Opens the app's SQLite database through one lazily created, process-wide helper and builds its
 * schema the first time the file is made. databaseInstance goes through instance, so every caller
 * shares the same helper and database name. onCreate then creates the admin and sysconfig tables
 * and seeds one service_host row.
 */
package com.dornenex.www.ticket.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set by the first instance call and returned by every later one, whatever Context those later
     * calls pass.
     */
    protected static DatabaseHelper databaseHelper=null;

    protected static String mainDatabaseName="zlhl";

    /**
     * Schema version stored in the file; SQLiteOpenHelper calls onUpgrade when a file carries a
     * lower one.
     */
    protected static int version=1;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public static DatabaseHelper instance(Context context) {
        if (databaseHelper==null) {
            // Keeps the first caller's Context; a null factory gives the default cursor.
            databaseHelper=new DatabaseHelper(context,mainDatabaseName,null,version);
        }
        return databaseHelper;
    }

    public static SQLiteDatabase databaseInstance(Context context) {
        // Callers on several threads share one database and each closes it after use: the reference
        // taken here is the one that close() gives back, so the others keep it open.
        SQLiteDatabase db = instance(context).getWritableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Runs only once, when the database file is first created, so the seed insert yields a single
     * service_host row rather than one per open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建管理表
        db.execSQL(
                "create table if not exists admin(" +
                        "id integer auto_increment primary key ,"+
                        "adminid int,"+
                        "account varchar,"+
                        "token varchar,"+
                        "nickname varchar(50),"+
                        "is_login tinyint(1) default 0"+
                        ")"
        );

        //创建配置表
        db.execSQL(
                "create table if not exists sysconfig(" +
                        "id integer auto_increment primary key ,"+
                        "varname varchar,"+
                        "value text,"+
                        "description text"+
                        ")"
        );

        //插入默认配置属性
        db.execSQL("insert into sysconfig(varname,value,description) values('service_host','http://www.ticket-service.example','服务端主机URL')");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
