/*
 * Three adjacent int identifiers, fixed as compile-time constants inlined into callers.
 */
package app.resources;

public final class AttrIds {
  public static final int themeAttrA = 0x7f0300c1;
  public static final int themeAttrB = 0x7f0300c2;
  public static final int themeAttrC = 0x7f0300c3;
}
