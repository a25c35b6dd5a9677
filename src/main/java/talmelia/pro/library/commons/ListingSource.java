/*
 * Holds a search as fields parsed from name=value pairs joined by '&', each value passed through
 * AppUtils.decodeField; rebuild re-encodes them with AppUtils.encodeField.
 */
package talmelia.pro.library.commons;

/**
 * A search in serialized form: category, subcategory, location, query and filters. The text is
 * read once by the constructor; after the fields change, rebuild() writes them back into it and
 * serialize() returns it.
 */
public class ListingSource {
    public String category = "";
    public String subcategory = "";
    public String location = "";
    public String query = "";
    /** The filter values, "name:value" pairs joined by ','. */
    public String filters = "";
    /**
     * Stays the text given to the constructor until rebuild runs, so serialize ignores field
     * changes made in between.
     */
    private String source = "";

    public ListingSource(String serialized) {
        source = serialized == null ? "" : serialized;
        // Pairs with no '=' and unknown names are skipped, and a repeated name keeps its last
        // value; for example, query=a&query=b leaves query as b.
        for (String pair : source.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String value = AppUtils.decodeField(pair.substring(eq + 1));
            switch (pair.substring(0, eq)) {
                case "category": category = value; break;
                case "subcategory": subcategory = value; break;
                case "location": location = value; break;
                case "query": query = value; break;
                case "filters": filters = value; break;
            }
        }
    }

    public void rebuild() {
        // Always writes all five names in a fixed order, so pairs with unknown names in the
        // original text are dropped.
        source = "category=" + AppUtils.encodeField(category) + "&subcategory=" + AppUtils.encodeField(subcategory)
                + "&location=" + AppUtils.encodeField(location) + "&query=" + AppUtils.encodeField(query)
                + "&filters=" + AppUtils.encodeField(filters);
    }

    public String serialize() {
        return source;
    }
}
