package schedule.ui;

import android.content.Context;

/**
 * The name most callers open the database under.
 */
public class DbHelper extends ScheduleDatabase {
    /**
     * Opens the same schema file and version as ScheduleDatabase and adds nothing.
     */
    public DbHelper(Context context) {
        super(context);
    }
}
