/*
 * Pairs a database row id with its column values; getRowId and getId both return the same id.
 */
package schedule.ui;

import android.content.ContentValues;

public class ScheduleEntry {
    public ScheduleEntry(long rowId, ContentValues cv) {
        this.rowId  = rowId;
        values = cv;
    }

    public long getRowId() {
        return rowId;
    }
    public long getId() {
        return rowId;
    }
    public ContentValues getValues() {
        return values;
    }

    private long rowId;
    private ContentValues values;
}
