package app.history;

/**
 * One finished task of the history table: the timeline reads it by id and completion time, the
 * history log shows its due time, group, task name and closing comment and marks it selected.
 */
public class HistoryItem {
    public long id;
    public long completeTs;
    public long dueMillis;
    public String groupName;
    public String itemName;
    public String comment;
    public boolean selected = false;

    /**
     * Timeline form: the text fields stay null and dueMillis stays 0.
     */
    public HistoryItem(long id, long completeTs) {
        this.id = id;
        this.completeTs = completeTs;
    }

    public HistoryItem(long id, Long dueTs, String group, String item, String comment) {
        this.id = id;
        // -1 marks a task with no due time; a null Long would otherwise fail to unbox.
        this.dueMillis = dueTs == null ? -1 : dueTs;
        this.groupName = group;
        this.itemName = item;
        this.comment = comment;
    }
}
