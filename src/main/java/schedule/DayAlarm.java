package schedule;

/** One weekly alarm of a schedule row on one weekday: row, volume profile, weekday index, hhmm time code. */
public class DayAlarm {
    public long rowId;
    public long profileId;
    public int dayIndex;
    /**
     * A time code is hhmm as an int: 7:30 is 730, 14:05 is 1405.
     */
    public int timeCode;

    public DayAlarm(long rowId, long profileId, int dayIndex, int timeCode) {
        this.rowId = rowId;
        this.profileId = profileId;
        this.dayIndex = dayIndex;
        this.timeCode = timeCode;
    }
}
