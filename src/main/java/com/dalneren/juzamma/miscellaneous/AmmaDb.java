/*
 * Keeps a prebuilt SQLite file of surah rows ready for the app. On the first construction it
 * copies surah.db from the APK assets into the databases directory. On every construction it opens
 * its own read-write handle to that file. The constructor runs the existence check, the copy if
 * needed and the open, so fetchAllSuras can be called as soon as an instance exists. The schema
 * comes entirely from the asset, so onCreate and onUpgrade have nothing to build.
 */
package com.dalneren.juzamma.miscellaneous;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalneren.juzamma.miscellaneous.datatypes.Surah;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AmmaDb extends SQLiteOpenHelper {

    private static String DATABASE_NAME = "surah.db";
    /**
     * Directory that holds surah.db; isDbExists, cloneDB and openDataBase all build the file path
     * by appending the name, so it must end with a slash.
     */
    public String DATABASE_PATH;
    private SQLiteDatabase db;
    private static final int DATABASE_VERSION = 1;
    private final Context dbContext;

    public AmmaDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        dbContext = context;
        DATABASE_PATH = "/data/data/com.dalneren.juzamma/databases/";
        init();
    }

    private void init() {
        if (isDbExists())
        {
            Log.i("adadb","ok");
            openDataBase();
        }
        else
        {
            Log.i("tidakadadb","ok");

            // creates the databases directory before the asset copy
            this.getReadableDatabase();
            cloneDB();
            // Closes the helper's own connection opened above, so db, set by openDataBase on the
            // copied file, is the only handle left open.
            close();
            openDataBase();
        }
    }

    private void openDataBase() throws SQLException {
        String myPath = DATABASE_PATH + DATABASE_NAME;
        db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Reads every row of the surah table into Surah objects, moves the last one to the front and
     * appends two placeholder entries, so the result has the row count plus 2 elements and the
     * reordering needs at least one row. Example: rows returned as chapters 5, 4, 3 give 3, 5, 4,
     * dummy, dummy.
     */
    public ArrayList<Surah> fetchAllSuras() {

        ArrayList<Surah> data = new ArrayList<>();
        // Descending order puts the lowest chapter last, and that is the row the reordering below
        // moves to the front.
        Cursor cur = db.rawQuery("select * from surah order by chapter DESC", null);
        if (cur.moveToFirst()) {
            do {
                int chapterNumber = cur.getInt(cur.getColumnIndex("chapter"));
                int verseCount = cur.getInt(cur.getColumnIndex("verse_count"));
                String name = cur.getString(cur.getColumnIndex("name"));
                Surah sura = new Surah(chapterNumber, verseCount, name);

                data.add(sura);
            } while (cur.moveToNext());
        }

        // move the last surah to the front
        ArrayList<Surah> resultData = new ArrayList<>();
        resultData.addAll(data);
        resultData.remove(data.size() - 1);
        Surah suraLastIndex = data.get(data.size() - 1);
        data.clear();
        data.add(suraLastIndex);
        data.addAll(resultData);

        // One Surah object is added twice, so both trailing entries are the same instance.
        Surah dummySurah = new Surah(90, 0, "dummy");
        data.add(dummySurah);
        data.add(dummySurah);
        cur.close();

        return data;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        db.disableWriteAheadLogging();
    }

    //copy your database from assets to system
    private boolean cloneDB() {
        final String outFileName = DATABASE_PATH + DATABASE_NAME;
        OutputStream dbOut;
        InputStream dbIn;
        try {
            dbIn = dbContext.getAssets().open(DATABASE_NAME);
            dbOut = new FileOutputStream(outFileName);
        } catch (IOException e) {
            Log.v("db", "Error init memory stream for db");
            return false;
        }

        // Copies in 1024-byte chunks. The dialog is shown only after both streams opened, so the
        // early return above never leaves it on screen.
        byte[] buffer = new byte[1024];

        ProgressDialog progress = ProgressDialog.show(dbContext, "", "Memuat surah...", true);
        boolean cloned = true;
        int len;
        try {
            while ((len = dbIn.read(buffer)) > 0) {
                dbOut.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.v("db", "Error while cloning db");
            // the streams are still closed and the dialog dismissed below
            cloned = false;
        }

        try {
            dbOut.flush();
            dbOut.close();
            dbIn.close();
        } catch (IOException e) {
            Log.v("db", "Error while flusing memory stream");
        }

        progress.cancel();
        return cloned;
    }

    /**
     * Returns true only when the directory exists and the file opens read-only as a database. A
     * missing or unopenable file leaves database null and gives false, which makes init copy the
     * asset.
     */
    private boolean isDbExists() {
        boolean flag = false;

        File fileDir = new File(DATABASE_PATH);
        if (fileDir.exists()) {
            SQLiteDatabase database = null;

            try {
                Log.i("opened", DATABASE_PATH + DATABASE_NAME);
                // The file is opened here only to test that it exists and is readable as a
                // database.
                database = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteCantOpenDatabaseException e) {
            }
            flag = database != null;
            if (flag) database.close();
        } else {
            Log.i("tidak ada directory", "oke");
        }
        return flag;
    }
}
