package encoding;

/** An enum whose protobuf value is its number, not its ordinal. */
public interface NumberedEnum {
  /**
   * Written as a varint; 0 is left out as the default value.
   */
  int getNumber();
}
