package app.resids;

/**
 * Resource identifier constants.
 */
public final class FlagIds {
  /**
   * This id is compiled in and is not updated when resources are regenerated.
   */
  public static final int FLAG = 2130969041;
}
