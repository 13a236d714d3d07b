/*
 * Holds a fixed sequence of integer resource identifiers in one public static array for other code
 * to use.
 */
package com.quamerix.maintenance;

public final class ResourceIds {
    /**
     * The final modifier fixes only the array reference; its entries can still be changed by any
     * code that reaches it.
     */
    public static final int[] ids = new int[]{
            2130903157,
            2130903158,
            2130903159,
            2130903160,
            2130903161,
            2130903162,
            2130903163,
            2130903164,
            2130903165,
            2130903166,
            2130903167,
            2130903460,
            2130903490,
            2130903491,
            2130903492,
            2130903493,
            2130903494,
            2130903495,
            2130903496,
            2130903497,
            2130903498,
    };
}
