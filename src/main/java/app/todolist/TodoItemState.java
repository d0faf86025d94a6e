package app.todolist;

/**
 * Per-row state kept in the list: the item's database id, its due time and whether its details are
 * expanded.
 */
public class TodoItemState {

    public long dueTs;
    long itemId;

    boolean expanded;

    public TodoItemState(long itemId0, long dueTs0) {
        itemId = itemId0;
        dueTs = dueTs0;
        // New entries always start collapsed.
        expanded = false;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean val) {
        expanded = val;
    }
}
