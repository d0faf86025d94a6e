package schedule.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. DatabaseInitializer creates and upgrades the tables itself and sets the
 * version, so the helper's own create and upgrade hooks have nothing to do.
 */
public class ScheduleDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "schedule.db";

    public ScheduleDatabase(Context context) {
        // The version stays 1. Table creation and upgrades are done by DatabaseInitializer, not by
        // the empty hooks below.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
