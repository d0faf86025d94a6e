/*
 * Immutable pair of long minimum and maximum values built through RangeBuilder, tagged 1 and 2 on
 * their getters. Both default to 0.
 */
package app.proto;

import encoding.FieldTag;

public final class Range {

  private final long minimum;
  private final long maximum;

  Range(final long minimum, final long maximum) {
    this.minimum = minimum;
    this.maximum = maximum;
  }

  private static final Range DEFAULT_INSTANCE = Range.newBuilder().build();

  public static RangeBuilder newBuilder() {
    return new RangeBuilder();
  }

  @FieldTag(tag = 1)
  public long getMinimum() {
    return minimum;
  }

  @FieldTag(tag = 2)
  public long getMaximum() {
    return maximum;
  }

  public static final class RangeBuilder {

    private long minimum = 0L;
    private long maximum = 0L;

    RangeBuilder() {}

    /**
     * The two bounds are stored as given; a minimum larger than the maximum is not rejected.
     */
    public Range build() {
      return new Range(minimum, maximum);
    }

    public RangeBuilder setMinimum(final long value) {
      minimum = value;
      return this;
    }

    public RangeBuilder setMaximum(final long value) {
      maximum = value;
      return this;
    }
  }
}
