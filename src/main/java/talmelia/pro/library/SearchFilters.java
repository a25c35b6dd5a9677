/*
 * Keeps search filter settings: per-category default specs, stored as comma-separated
 * "name:type:default" entries, are parsed at construction into parsedFilters, a map from category
 * to filter name to "type:default". Alongside are NamedValue pairs for four categories, the
 * current category and subcategory, and flags with a selected index.
 */
package talmelia.pro.library;

import java.util.HashMap;

public class SearchFilters {
    public HashMap<String, HashMap<String, String>> parsedFilters = null;
    /**
     * Double-brace initialisation creates an anonymous HashMap subclass filled once per instance;
     * keys are the category names used as parsedFilters keys.
     */
    public final HashMap<String, String> filterDefaults = new HashMap<String, String>() {{
        put("For Sale", "range-from:int:0,range-to:int:0,year-from:int:0,year-to:int:0,miles-from:int:0,miles-to:int:0");
        put("Housing",  "cats:boolean:false,dogs:boolean:false,rent-min:int:0,rent-max:int:0,slider:int:0,housing_type:int:0");
        put("Jobs", "telecommute:boolean:false,contract:boolean:false,internship:boolean:false,part-time:boolean:false,non-profit:boolean:false");
        put("Gigs",  "pay:boolean:false,no-pay:boolean:false");
        put("Dating",  "range-from:int:0,range-to:int:0");
    }};
    public NamedValue saleFilters = new NamedValue("For Sale", "sss");
    public NamedValue housingFilters = new NamedValue("Housing", "hhh");
    public NamedValue jobFilters = new NamedValue("Jobs", "jjj");
    public NamedValue gigFilters = new NamedValue("Gigs", "ggg");
    public NamedValue category = new NamedValue("", "");
    public NamedValue subcategory = new NamedValue("", "");
    public boolean enabled = false;
    public boolean dirty = false;
    public boolean loaded = false;
    public int selectedIndex = 0;
    public SearchFilters() {
        rebuildFilterMap();
    }
    public void rebuildFilterMap() {
        // Replaces the whole map, so any values stored in parsedFilters since the last rebuild are
        // lost.
        parsedFilters = new HashMap<>();
        // parse filterDefaults into a map of filter name -> "type:default" per category
        for (String category : filterDefaults.keySet()) {
            parsedFilters.put(category, new HashMap<String, String>());
            String filterParams = filterDefaults.get(category);
            String[] splitParam = filterParams.split(",");
            for (String fp : splitParam) {
                // Each entry needs at least three colon-separated parts, otherwise indexing throws
                // ArrayIndexOutOfBoundsException; extra parts are ignored.
                String[] splitFP = fp.split(":");
                String filterName = splitFP[0];
                String filterType = splitFP[1];
                String filterDefault = splitFP[2];
                // For example "cats:boolean:false" under "Housing" becomes
                // parsedFilters.get("Housing").get("cats") == "boolean:false".
                parsedFilters.get(category).put(filterName, filterType + ":" + filterDefault);
            }
        }
    }
}
