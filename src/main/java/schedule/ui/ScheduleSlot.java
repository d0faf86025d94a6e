package schedule.ui;

/**
 * One cell of a grid or report row: the schedule entry shown on one weekday at one start time,
 * with its profile's colours and the entry's start and reminder time codes (hhmm, -1 = none).
 */
public class ScheduleSlot {
    public long entryId;
    /** Same as entryId. */
    public long id;
    public long profileId;
    public int color;
    public int secondaryColor;
    public int hourMinute;
    /**
     * hhmm codes: 1405 means 14:05. alarmHourMinute is -1 when the entry has no reminder.
     */
    public int alarmHourMinute;

    public ScheduleSlot(long entryId, long profileId, int color, int secondaryColor, int hrmin, int alarmHrmin) {
        this.entryId = entryId;
        // Both ids hold entryId; anything setting one should set the other.
        this.id = entryId;
        this.profileId = profileId;
        this.color = color;
        this.secondaryColor = secondaryColor;
        this.hourMinute = hrmin;
        this.alarmHourMinute = alarmHrmin;
    }
}
