/*
 * Orders pubs by name using String.compareTo, so case-sensitive, uppercase before lowercase.
 */
package org.galsabex.galsabex2;

import java.util.Comparator;

class CustomComparator implements Comparator<PubInfo> {
    @Override
    public int compare(PubInfo object1, PubInfo object2) {
        return object1.name.compareTo(object2.name);
    }
}
