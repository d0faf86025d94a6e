/*
 * Immutable pair of long start and end values built through IntervalBuilder. Both default to 0.
 * The getters are tagged 1 for start and 2 for end, even though getEnd is declared first.
 */
package app.proto;

import encoding.FieldTag;

public final class Interval {

  private final long start;
  private final long end;

  Interval(final long start, final long end) {
    this.start = start;
    this.end = end;
  }

  private static final Interval DEFAULT_INSTANCE = Interval.newBuilder().build();

  public static IntervalBuilder newBuilder() {
    return new IntervalBuilder();
  }

  @FieldTag(tag = 2)
  public long getEnd() {
    return end;
  }

  @FieldTag(tag = 1)
  public long getStart() {
    return start;
  }

  public static final class IntervalBuilder {

    private long start = 0L;
    private long end = 0L;

    IntervalBuilder() {}

    /**
     * Nothing here checks that start is not after end; the values pass through unchanged.
     */
    public Interval build() {
      return new Interval(start, end);
    }

    public IntervalBuilder setEnd(final long value) {
      end = value;
      return this;
    }

    public IntervalBuilder setStart(final long value) {
      start = value;
      return this;
    }
  }
}
