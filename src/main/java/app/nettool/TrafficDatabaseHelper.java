package app.nettool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the downloaded traffic database (table traffic: mac, tx, rx, timestamp, app_name) at an
 * absolute path. The file comes whole from the server, so nothing is created or upgraded here.
 */
public class TrafficDatabaseHelper extends SQLiteOpenHelper {

    private static TrafficDatabaseHelper instance = null;

    private TrafficDatabaseHelper(Context context, String dbPath) {
        super(context, dbPath, null, 1);
    }

    /**
     * One helper per database path; a call with another path replaces it.
     */
    public static synchronized TrafficDatabaseHelper getInstance(Context context, String dbPath) {
        if (instance == null || !instance.getDatabaseName().equals(dbPath)) {
            instance = new TrafficDatabaseHelper(context.getApplicationContext(), dbPath);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
