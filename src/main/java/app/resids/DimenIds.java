/*
 * Holds fixed integer ids for three padding dimension resources.
 */
package app.resids;

/**
 * Resource identifier constants.
 */
public final class DimenIds {
  public static final int PADDING_SMALL = 2131165361;
  public static final int PADDING_MEDIUM = 2131165362;
  public static final int PADDING_LARGE = 2131165363;
}
