/*
 * Creates the app's SQLite file with an empty credentials table when constructed, then keeps login
 * details in whatever open database is later handed to openDataBase. The constructor also records
 * the file's path in a static field, so getDatabaseFullName gives a real path only after some
 * DataBaseHelper has been built. saveCredentials needs openDataBase to have been called first.
 */
package org.apache.cordova.inspector;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * De database van de applicatie: aanmaken en de login gegevens bewaren.
 */
public class DataBaseHelper
{
    private static final String DB_NAME = "0000000000000001.db";
    private static String fullName;
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context)
    {
        File file = context.getDatabasePath(DB_NAME);
        // Static and overwritten by every constructor; before any construction it is null, and
        // getDatabaseFullName("") then returns the text "null".
        fullName = file.getPath();
        //Database aanmaken als ze nog niet bestaat
        file.getParentFile().mkdirs();
        // This connection only creates the table and is closed again; the one saveCredentials
        // writes to comes from openDataBase.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS credentials (company TEXT, username TEXT, password TEXT, language TEXT)");
        db.close();
    }

    //Volledig pad van het databasebestand, met het gegeven achtervoegsel
    public static String getDatabaseFullName(String suffix)
    {
        return fullName + suffix;
    }

    public void openDataBase(SQLiteDatabase db)
    {
        myDataBase = db;
    }

    //Nieuwe login gegevens vervangen de oude
    public void saveCredentials(String company, String username, String password, String language)
    {
        // A null where-clause removes every row, so each save leaves just the row inserted next.
        myDataBase.delete("credentials", null, null);
        myDataBase.execSQL("INSERT INTO credentials (company, username, password, language) VALUES (?, ?, ?, ?)",
                new Object[] { company, username, password, language });
    }
}
