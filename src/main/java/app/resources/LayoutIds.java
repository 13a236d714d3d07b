/*
 * One int identifier, fixed as a compile-time constant inlined into callers.
 */
package app.resources;

public final class LayoutIds {
  public static final int mainLayout = 0x7f06004c;
}
