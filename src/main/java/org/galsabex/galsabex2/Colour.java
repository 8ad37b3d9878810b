/*
 * Stores a "#RRGGBB" colour with its luma-weighted brightness, e.g. "#FF0000" gives 255 × 0.299 =
 * 76.245.
 */
package org.galsabex.galsabex2;

class Colour {
    String hex;
    float value;

    /**
     * hex needs hex digits at positions one to six, or construction throws.
     */
    Colour(String colour) {
        hex=colour;
        value=Integer.parseInt(hex.substring(1,3),16)*0.299f;
        value+=Integer.parseInt(hex.substring(3,5),16)*0.587f;
        value+=Integer.parseInt(hex.substring(5,7),16)*0.114f;
    }
}
