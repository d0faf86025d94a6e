/*
 * Immutable sync message built through SyncMessageBuilder. It holds an Interval header, a list of
 * Batch entries, Settings meta and a token string, tagged 1 to 4 on their getters. toByteArray
 * hands the whole object to MessageEncoder.encode for serialization. Header and meta default to
 * null and the token to an empty string, so a message built without those setters carries those
 * values.
 */
package app.proto;

import codec.MessageEncoder;
import encoding.FieldTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SyncMessage {

  private final Interval header;
  private final List<Batch> entries;
  private final Settings meta;
  private final String token;

  SyncMessage(
      final Interval header,
      final List<Batch> entries,
      final Settings meta,
      final String token) {
    this.header = header;
    this.entries = entries;
    this.meta = meta;
    this.token = token;
  }

  private static final SyncMessage DEFAULT_INSTANCE = SyncMessage.newBuilder().build();

  public static SyncMessageBuilder newBuilder() {
    return new SyncMessageBuilder();
  }

  @FieldTag(tag = 4)
  public String getToken() {
    return token;
  }

  @FieldTag(tag = 3)
  public Settings getMeta() {
    return meta;
  }

  @FieldTag(tag = 2)
  public List<Batch> getEntries() {
    return entries;
  }

  @FieldTag(tag = 1)
  public Interval getHeader() {
    return header;
  }

  public byte[] toByteArray() {
    // A new encode call runs on every invocation; the result is not cached.
    return MessageEncoder.encode(this);
  }

  public static final class SyncMessageBuilder {

    private Interval header = null;
    private List<Batch> entries = new ArrayList<>();
    private Settings meta = null;
    private String token = "";

    SyncMessageBuilder() {}

    public SyncMessage build() {
      // A read-only copy: entries added to this builder later stay out of messages it already built.
      return new SyncMessage(header, Collections.unmodifiableList(new ArrayList<>(entries)), meta, token);
    }

    /**
     * Entries accumulate in call order, with one Batch appended per call.
     */
    public SyncMessageBuilder addEntries(final Batch value) {
      entries.add(value);
      return this;
    }

    public SyncMessageBuilder setToken(final String value) {
      token = value;
      return this;
    }

    public SyncMessageBuilder setMeta(final Settings value) {
      meta = value;
      return this;
    }

    public SyncMessageBuilder setHeader(final Interval value) {
      header = value;
      return this;
    }
  }
}
