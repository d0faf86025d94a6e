/*
 * Immutable wrapper around one Range, tagged 1 and built through SettingsBuilder.
 */
package app.proto;

import encoding.FieldTag;

public final class Settings {

  private final Range options;

  Settings(final Range options) {
    this.options = options;
  }

  private static final Settings DEFAULT_INSTANCE = Settings.newBuilder().build();

  public static SettingsBuilder newBuilder() {
    return new SettingsBuilder();
  }

  @FieldTag(tag = 1)
  public Range getOptions() {
    return options;
  }

  public static final class SettingsBuilder {

    /**
     * Without a setOptions call, the built Settings returns null from getOptions.
     */
    private Range options = null;

    SettingsBuilder() {}

    public Settings build() {
      return new Settings(options);
    }

    public SettingsBuilder setOptions(final Range value) {
      options = value;
      return this;
    }
  }
}
