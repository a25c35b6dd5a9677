/*
 * Mutable holder for one listing's details; every field is public and starts with a non-null
 * default, so unset text reads as empty or "n/a" and unset numbers and times read as zero.
 */
package talmelia.pro.library;

public class PostSummary {
    public String title = "";
    public String description = "";
    public int price = 0;
    public String location = "n/a";
    public long postedAt = 0;
    public long updatedAt = 0;
    public long expiresAt = 0;
    public int imageCount = 0;
    public boolean flagged = false;
    public String category = "";
}
