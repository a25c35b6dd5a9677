package talmelia.pro.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import talmelia.pro.library.commons.ListingSource;

public class SavedSearchesTest extends TestSupport {
    @Test
    public void listingSourceRoundTripAndRebuild() {
        ListingSource ls = new ListingSource("");
        ls.category = "hhh";
        ls.subcategory = "apa";
        ls.location = "Austin, TX";
        ls.query = "2 bed & bath=yes";
        ls.filters = "cats:true,rent-max:900";
        assertEquals("", ls.serialize());
        ls.rebuild();
        ListingSource back = new ListingSource(ls.serialize());
        assertEquals("hhh", back.category);
        assertEquals("apa", back.subcategory);
        assertEquals("Austin, TX", back.location);
        assertEquals("2 bed & bath=yes", back.query);
        assertEquals("cats:true,rent-max:900", back.filters);
        back.query = "3 bed";
        assertEquals(ls.serialize(), back.serialize());
        back.rebuild();
        assertEquals("3 bed", new ListingSource(back.serialize()).query);
    }
}
