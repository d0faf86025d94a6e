/*
 * Immutable value holding a name and a list of DropRecord events, built through BatchBuilder. The
 * FieldTag numbers on the getters mark the name as tag 1 and the events as tag 2, independent of
 * the order in which the getters are declared.
 */
package app.proto;

import encoding.FieldTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Batch {

  private final String name;
  private final List<DropRecord> events;

  Batch(final String name, final List<DropRecord> events) {
    this.name = name;
    this.events = events;
  }

  /**
   * This instance comes from builder defaults: an empty name and an empty event list.
   */
  private static final Batch DEFAULT_INSTANCE = Batch.newBuilder().build();

  public static BatchBuilder newBuilder() {
    return new BatchBuilder();
  }

  @FieldTag(tag = 2)
  public List<DropRecord> getEvents() {
    return events;
  }

  @FieldTag(tag = 1)
  public String getName() {
    return name;
  }

  public static final class BatchBuilder {

    private String name = "";
    private List<DropRecord> events = new ArrayList<>();

    BatchBuilder() {}

    public Batch build() {
      // The wrapper is a read-only view of the builder's current list, not a copy. Adding to a
      // list given to setEvents later still shows up in an already built Batch.
      return new Batch(name, Collections.unmodifiableList(events));
    }

    public BatchBuilder setEvents(final List<DropRecord> value) {
      events = value;
      return this;
    }

    public BatchBuilder setName(final String value) {
      name = value;
      return this;
    }
  }
}
