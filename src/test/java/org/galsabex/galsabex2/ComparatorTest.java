/*
 * Pins the orderings of three comparators on small fixtures: AlphanumComparator on BeerInfo.sort,
 * CustomComparator on PubInfo.name and ColourComparator on Colour.value. The helpers fill only the
 * one field each test depends on.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** The ordering rules that the beer, pub and colour lists rest on. */
public class ComparatorTest {

    private static BeerInfo beer(String sort) {
        BeerInfo b = new BeerInfo();
        b.sort = sort;
        return b;
    }

    private static PubInfo pub(String name) {
        PubInfo p = new PubInfo();
        p.name = name;
        return p;
    }

    @Test
    public void alphanumComparesDigitRunsAsNumbers() {
        AlphanumComparator c = new AlphanumComparator();
        assertTrue(c.compare(beer("Ale 9"), beer("Ale 10")) < 0);
        assertTrue(c.compare(beer("Ale 100"), beer("Ale 99")) > 0);
        // Equal digit runs still differ: the unpadded "7" must come before "07".
        assertTrue(c.compare(beer("Ale 7"), beer("Ale 07")) < 0);
        assertTrue(c.compare(beer("Ale"), beer("Ale 1")) < 0);
        assertTrue(c.compare(beer("Bitter"), beer("Ale")) > 0);
        // A null sort on one side is expected to compare as equal rather than throw.
        assertEquals(0, c.compare(beer(null), beer("Ale")));
        assertEquals(0, c.compare(beer("Ale 2"), beer("Ale 2")));
    }

    @Test
    public void pubsSortByNameCaseSensitively() {
        List<PubInfo> pubs = new ArrayList<>(Arrays.asList(pub("bell"), pub("Anchor"), pub("Crown")));
        Collections.sort(pubs, new CustomComparator());
        assertEquals("Anchor", pubs.get(0).name);
        assertEquals("Crown", pubs.get(1).name);
        // Case-sensitive means plain character order, where every capital letter comes before 'b',
        // so "bell" lands last.
        assertEquals("bell", pubs.get(2).name);
    }

    @Test
    public void coloursSortDarkestFirstByLuma() {
        List<Colour> colours = new ArrayList<>(Arrays.asList(
                new Colour("#FFFFFF"), new Colour("#00FF00"), new Colour("#FF0000"), new Colour("#000000")));
        Collections.sort(colours, new ColourComparator());
        assertEquals("#000000", colours.get(0).hex);
        assertEquals("#FF0000", colours.get(1).hex);
        assertEquals("#00FF00", colours.get(2).hex);
        assertEquals("#FFFFFF", colours.get(3).hex);
        // The expected 76.245 is 0.299 × 255, red's weighted share. The sort runs from the lowest
        // value (black) to the highest (white).
        assertEquals(76.245f, new Colour("#FF0000").value, 0.001f);
    }
}
