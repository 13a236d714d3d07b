/*
 * Holds two kinds of public constants and no methods: scalar ints between 0 and 44, and int arrays
 * of hexadecimal identifiers whose entries each rise in ascending order. The scalars fit the range
 * of array positions, as the longest array, attrsH0, has exactly 45 entries. Callers read the
 * fields directly. Because the scalars are compile-time constants, their values are copied into
 * callers when those are compiled, so a changed value only takes effect after those callers are
 * rebuilt.
 */
package app.resources;

public final class StyleableIds {
  /**
   * Names in this group carry values 0 to 25, and values repeat across names (attrA1, attrF and
   * attrI are all 0), so equal values say nothing about two names being related.
   */
  public static final int attrA = 16;
  public static final int attrA0 = 10;
  public static final int attrA1 = 0;
  public static final int attrB = 17;
  public static final int attrB0 = 11;
  public static final int attrC = 18;
  public static final int attrC0 = 12;
  public static final int attrC1 = 1;
  public static final int attrD = 19;
  public static final int attrD0 = 13;
  public static final int attrD1 = 2;
  public static final int attrE0 = 14;
  public static final int attrE1 = 3;
  public static final int attrF = 0;
  public static final int attrF0 = 15;
  public static final int attrF1 = 4;
  public static final int attrG = 1;
  public static final int attrG0 = 21;
  public static final int attrG1 = 5;
  public static final int attrH1 = 6;
  /**
   * From attrI to attrZ each plain name equals its 0-suffixed name, and from attrK1 = 10 to attrZ1
   * = 25 the 1-suffixed names rise by one per letter.
   */
  public static final int attrI = 0;
  public static final int attrI0 = 0;
  public static final int attrI1 = 7;
  public static final int attrJ = 1;
  public static final int attrJ0 = 1;
  public static final int attrJ1 = 8;
  public static final int attrK = 2;
  public static final int attrK0 = 2;
  public static final int attrK1 = 10;
  public static final int attrL = 3;
  public static final int attrL0 = 3;
  public static final int attrL1 = 11;
  public static final int attrM = 4;
  public static final int attrM0 = 4;
  public static final int attrM1 = 12;
  public static final int attrN = 5;
  public static final int attrN0 = 5;
  public static final int attrN1 = 13;
  public static final int attrO = 6;
  public static final int attrO0 = 6;
  public static final int attrO1 = 14;
  public static final int attrP = 7;
  public static final int attrP0 = 7;
  public static final int attrP1 = 15;
  public static final int attrQ = 8;
  public static final int attrQ0 = 8;
  public static final int attrQ1 = 16;
  public static final int attrR = 9;
  public static final int attrR0 = 9;
  public static final int attrR1 = 17;
  public static final int attrS = 10;
  public static final int attrS0 = 10;
  public static final int attrS1 = 18;
  public static final int attrT = 11;
  public static final int attrT0 = 11;
  public static final int attrT1 = 19;
  public static final int attrU = 12;
  public static final int attrU0 = 12;
  public static final int attrU1 = 20;
  public static final int attrV = 13;
  public static final int attrV0 = 13;
  public static final int attrV1 = 21;
  public static final int attrW = 14;
  public static final int attrW0 = 14;
  public static final int attrW1 = 22;
  public static final int attrX = 15;
  public static final int attrX0 = 15;
  public static final int attrX1 = 23;
  public static final int attrY = 16;
  public static final int attrY0 = 16;
  public static final int attrY1 = 24;
  public static final int attrZ = 17;
  public static final int attrZ0 = 17;
  public static final int attrZ1 = 25;

  /**
   * The styleAttr group spans 0 to 44; its largest value, 44 (styleAttrW1), is only a valid
   * position in an array of at least 45 entries, which here is attrsH0 alone.
   */
  public static final int styleAttrA0 = 18;
  public static final int styleAttrA1 = 18;
  public static final int styleAttrA2 = 26;
  public static final int styleAttrB = 0;
  public static final int styleAttrB0 = 19;
  public static final int styleAttrB1 = 19;
  public static final int styleAttrB2 = 27;
  public static final int styleAttrC = 1;
  public static final int styleAttrC0 = 21;
  public static final int styleAttrC1 = 20;
  public static final int styleAttrD = 2;
  public static final int styleAttrD0 = 22;
  public static final int styleAttrD1 = 21;
  public static final int styleAttrE = 3;
  public static final int styleAttrE1 = 22;
  public static final int styleAttrF = 4;
  public static final int styleAttrF0 = 0;
  public static final int styleAttrF1 = 24;
  public static final int styleAttrG = 5;
  public static final int styleAttrG0 = 1;
  public static final int styleAttrG1 = 26;
  public static final int styleAttrH = 6;
  public static final int styleAttrH0 = 2;
  public static final int styleAttrH1 = 27;
  public static final int styleAttrI = 7;
  public static final int styleAttrI0 = 3;
  public static final int styleAttrI1 = 28;
  public static final int styleAttrJ0 = 4;
  public static final int styleAttrJ1 = 29;
  public static final int styleAttrK = 0;
  public static final int styleAttrK0 = 5;
  public static final int styleAttrK1 = 30;
  public static final int styleAttrL = 1;
  public static final int styleAttrL0 = 6;
  public static final int styleAttrL1 = 31;
  public static final int styleAttrM = 2;
  public static final int styleAttrM0 = 7;
  public static final int styleAttrM1 = 32;
  public static final int styleAttrN = 3;
  public static final int styleAttrN0 = 8;
  public static final int styleAttrN1 = 33;
  public static final int styleAttrO = 4;
  public static final int styleAttrO0 = 9;
  public static final int styleAttrO1 = 34;
  public static final int styleAttrP = 5;
  public static final int styleAttrP1 = 37;
  public static final int styleAttrQ = 6;
  public static final int styleAttrQ0 = 0;
  public static final int styleAttrQ1 = 38;
  public static final int styleAttrR = 7;
  public static final int styleAttrR0 = 1;
  public static final int styleAttrR1 = 39;
  public static final int styleAttrS = 8;
  public static final int styleAttrS0 = 2;
  public static final int styleAttrS1 = 40;
  public static final int styleAttrT = 9;
  public static final int styleAttrT0 = 3;
  public static final int styleAttrT1 = 41;
  public static final int styleAttrU = 10;
  public static final int styleAttrU0 = 4;
  public static final int styleAttrU1 = 42;
  public static final int styleAttrV = 11;
  public static final int styleAttrV0 = 5;
  public static final int styleAttrV1 = 43;
  public static final int styleAttrW = 12;
  public static final int styleAttrW0 = 6;
  public static final int styleAttrW1 = 44;
  public static final int styleAttrX = 13;
  public static final int styleAttrX0 = 7;
  public static final int styleAttrY = 14;
  public static final int styleAttrY0 = 8;
  public static final int styleAttrY1 = 0;
  public static final int styleAttrZ = 15;
  public static final int styleAttrZ0 = 9;

  /**
   * Each array keeps its entries in ascending order and positions count from 0, so appending keeps
   * existing positions while inserting shifts them: putting a value at the front of this 8-entry
   * array would move 0x01010176 from position 2 to 3, and a constant 2 would then read 0x01010174.
   */
  public static final int[] androidStyleable = {
      0x01010172, 0x01010174, 0x01010176, 0x01010262,
      0x01010263, 0x01010283, 0x010102ac, 0x010102ad
  };

  /**
   * Holds 20 entries covering 0x7f03028d to 0x7f0302a2 except 0x7f030294 and 0x7f03029f, which are
   * exactly the two entries of attrsE below.
   */
  public static final int[] attrsJ = {
      0x7f03028d, 0x7f03028e, 0x7f03028f, 0x7f030290
    , 0x7f030291, 0x7f030292, 0x7f030293, 0x7f030295
    , 0x7f030296, 0x7f030297, 0x7f030298, 0x7f030299
    , 0x7f03029a, 0x7f03029b, 0x7f03029c, 0x7f03029d
    , 0x7f03029e, 0x7f0302a0, 0x7f0302a1, 0x7f0302a2
  };

  /**
   * Its two values fill the gaps in attrsJ, so the two arrays together cover the full run without
   * overlap.
   */
  public static final int[] attrsE = {
      0x7f030294, 0x7f03029f
  };

  /**
   * 23 entries: two low values first, then the unbroken run 0x7f0302d7 to 0x7f0302eb, which
   * accounts for the other 21.
   */
  public static final int[] attrsH = {
      0x0101000e, 0x010100af,
      0x7f0302d7, 0x7f0302d8, 0x7f0302d9, 0x7f0302da,
      0x7f0302db, 0x7f0302dc, 0x7f0302dd, 0x7f0302de
    , 0x7f0302df, 0x7f0302e0, 0x7f0302e1, 0x7f0302e2
    , 0x7f0302e3, 0x7f0302e4, 0x7f0302e5, 0x7f0302e6
    , 0x7f0302e7, 0x7f0302e8, 0x7f0302e9, 0x7f0302ea
    , 0x7f0302eb
  };

  /**
   * 10 entries; it shares 0x010100af with attrsH and attrsH0, then runs unbroken from 0x7f03031a
   * to 0x7f030321.
   */
  public static final int[] attrsE0 = {
      0x010100af, 0x01010106,
      0x7f03031a, 0x7f03031b, 0x7f03031c, 0x7f03031d,
      0x7f03031e, 0x7f03031f, 0x7f030320, 0x7f030321
  };

  /**
   * 22 entries, 17 of them also in attrsH0, including the shared last value 0x7f03039a; positions
   * still differ, as 0x01010161 sits at 7 here and at 26 in attrsH0.
   */
  public static final int[] attrsP0 = {
      0x01010095, 0x01010096, 0x01010097, 0x01010098
    , 0x01010099, 0x0101009a, 0x0101009b, 0x01010161
    , 0x01010162, 0x01010163, 0x01010164, 0x0101038c
    , 0x010103ac, 0x0101045d, 0x010104b6, 0x010104b7
    , 0x01010585, 0x7f030193, 0x7f03019d, 0x7f030341
    , 0x7f03035b, 0x7f03039a
  };

  /**
   * 45 entries, the longest array here, giving positions 0 to 44, which matches the largest scalar
   * above.
   */
  public static final int[] attrsH0 = {
      0x01010095, 0x01010096, 0x01010097, 0x01010098
    , 0x01010099, 0x0101009a, 0x0101009b, 0x010100af
    , 0x0101011f, 0x01010120, 0x0101013f, 0x01010140
    , 0x01010151, 0x01010152, 0x01010153, 0x01010154
    , 0x01010155, 0x01010156, 0x01010157, 0x01010158
    , 0x01010159, 0x0101015a, 0x0101015b, 0x0101015d
    , 0x0101015f, 0x01010160, 0x01010161, 0x01010162
    , 0x01010163, 0x01010164, 0x0101016d, 0x0101016e
    , 0x0101016f, 0x01010170, 0x01010171, 0x01010217
    , 0x01010218, 0x0101038c, 0x01010392, 0x01010393
    , 0x010103ac, 0x0101045d, 0x010104b6, 0x010104b7
    , 0x7f03039a
  };

  /**
   * A one-entry array, like attrsZ1 below, has only position 0, so any scalar other than 0 would
   * read past its end.
   */
  public static final int[] attrsX1 = {
      0x01010034
  };

  public static final int[] attrsZ1 = {
      0x7f0303a5
  };

  /**
   * 31 entries, so only values 0 to 30 are positions in it; styleAttrK1 = 30 would reach its last
   * entry.
   */
  public static final int[] attrsB1 = {
      0x01010000, 0x01010063, 0x0101007f, 0x010100d4,
      0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8,
      0x010100d9, 0x010100da, 0x010100dc, 0x010100e0,
      0x01010119, 0x0101013f, 0x01010140, 0x01010215,
      0x010102a8, 0x010102a9, 0x010102aa, 0x010103a5,
      0x010103b0, 0x010103b1, 0x010103b2, 0x010103b3,
      0x010103b4, 0x01010440, 0x0101046b, 0x0101046c,
      0x7f030267, 0x7f030268, 0x7f03035d
  };

}
