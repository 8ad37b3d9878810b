/*
 * One pub row: its name and its beer count, kept as text.
 */
package org.galsabex.galsabex2;

class PubInfo {
    protected String name = "";
    String beerCount = "0";
}
