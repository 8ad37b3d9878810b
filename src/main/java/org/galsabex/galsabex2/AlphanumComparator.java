/*
 * Orders BeerInfo objects by their sort strings so that runs of digits compare by numeric value
 * rather than character by character. compare walks both strings in step, using getChunk to cut
 * the next maximal run of digits or of non-digits from each, and returns at the first chunk pair
 * that differs; a null sort on either side makes the pair equal.
 */
package org.galsabex.galsabex2;

import java.util.Comparator;

public class AlphanumComparator implements Comparator<BeerInfo> {

    private final boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Returns the run, starting at marker, of characters of the same kind (digit or not) as the
     * first one; marker must be below slength, and the chunk always holds at least one character,
     * so the caller's marker always advances.
     */
    private final String getChunk(String s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    @Override
    public int compare(BeerInfo beer1, BeerInfo beer2) {
        if (beer1.sort==null || beer2.sort==null)
            return 0;
        int thisMarker = 0;
        int thisLength = beer1.sort.length();

        int thatMarker = 0;
        int thatLength = beer2.sort.length();

        while (thisMarker < thisLength && thatMarker < thatLength) {
            String thisChunk = getChunk(beer1.sort, thisLength, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(beer2.sort, thatLength, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                int thisChunkLength = thisChunk.length();
                // Digit runs of different lengths are ordered by length, so "9" sorts before "10"
                // (1 - 2 = -1); a leading zero counts, so "07" sorts after "7".
                result = thisChunkLength - thatChunk.length();
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // Every compared chunk matched, so the shorter string sorts first, e.g. "IPA" before "IPA
        // 2".
        return thisLength - thatLength;
    }


}
