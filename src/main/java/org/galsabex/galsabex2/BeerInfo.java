/*
 * Mutable record for one beer row, filled and read directly by other classes in the package; its
 * strings start empty rather than null, and index starts at -1.
 */
package org.galsabex.galsabex2;

class BeerInfo {
    int index = -1;
    int rotation = 0;
    protected int id;
    protected String name = "";
    String sort = "";
    String regularity = "";
    String lc = "";
    String photoPath = "";
    protected String colour = "";
    /**
     * Five slots, each starting as an empty string.
     */
    String[] container = {"", "", "", "", ""};
    boolean hazy = false;
    int breweryid = 0;
    int thisBreweryid = 0;
    protected String text = "";
    protected String sediment = "";
    String extratext = "";
    String abv = "";
    protected float rating;
    protected int sampled;
    protected String style = "";
    String aka = "";
    boolean currently_brewing = false;
    int isAKA = 0;
    int hasAKA = 0;
    boolean isHeader = false;
    String collaboration1Name = "";
    String collaboration2Name = "";
    int collaboration = 0;
    int tabnumber;
}
