/*
 * Immutable record of one dropped event: a long timestamp and a DropReason, built through
 * DropRecordBuilder. The getters carry FieldTag numbers 1 and 3. Each DropReason constant carries
 * an explicit numeric code that getNumber returns, so the number stays tied to the code argument
 * and not to the constant's position.
 */
package app.proto;

import encoding.FieldTag;
import encoding.NumberedEnum;

public final class DropRecord {

  public enum DropReason implements NumberedEnum {
    /**
     * Each code here equals the constant's position, from 0 to 6.
     */
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    PAYLOAD_TOO_BIG(3),
    MAX_RETRIES_REACHED(4),
    INVALID_PAYLOD(5),
    SERVER_ERROR(6),
    ;

    private final int code;

    private DropReason(int code) {
      this.code = code;
    }

    @Override
    public int getNumber() {
      return code;
    }
  }

  private final long timestamp;
  private final DropReason reason;

  DropRecord(final long timestamp, final DropReason reason) {
    this.timestamp = timestamp;
    this.reason = reason;
  }

  private static final DropRecord DEFAULT_INSTANCE = DropRecord.newBuilder().build();

  public static DropRecordBuilder newBuilder() {
    return new DropRecordBuilder();
  }

  @FieldTag(tag = 1)
  public long getTimestamp() {
    return timestamp;
  }

  @FieldTag(tag = 3)
  public DropReason getReason() {
    return reason;
  }

  public static final class DropRecordBuilder {

    private long timestamp = 0L;
    /**
     * A builder whose reason is never set produces REASON_UNKNOWN, whose code is 0.
     */
    private DropReason reason = DropReason.REASON_UNKNOWN;

    DropRecordBuilder() {}

    public DropRecord build() {
      return new DropRecord(timestamp, reason);
    }

    public DropRecordBuilder setTimestamp(final long value) {
      timestamp = value;
      return this;
    }

    public DropRecordBuilder setReason(final DropReason value) {
      reason = value;
      return this;
    }
  }
}
