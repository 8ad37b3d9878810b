package org.galsabex.galsabex2;

import java.util.Comparator;

// Compare colours by perceived brightness rather than hex string

class ColourComparator implements Comparator<Colour> {
    @Override
    public int compare(Colour a, Colour b) {
        // Ascending brightness value, so the darkest colours come first.
        return Float.compare(a.value,b.value);
    }
}
