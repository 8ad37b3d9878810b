/*
 * One statistics row: a text line and a boxed rating that may be null.
 */
package org.galsabex.galsabex2;

class StatsInfo {
    String line;
    protected Float rating;
}
