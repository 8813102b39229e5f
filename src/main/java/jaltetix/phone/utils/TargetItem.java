/*
 * A plain, mutable holder of one article row: its origin (sourceId, catCode, lpCategory), its
 * display (title, subtitle, image), a map position, and how to open it (targetType, targetId,
 * targetUrl, targetPath, targetFeed, updateMode, openWithBrowser).
 */
package jaltetix.phone.utils;

/**
 * One article row of an LP page: where it comes from, what it shows and what it opens.
 */
public final class TargetItem {
    public String sourceId;
    public String catCode;
    public String title;
    public String subtitle;
    public String targetType;
    public double latitude;
    public double longitude;
    public String targetId;
    public String updateMode;
    public String targetUrl;
    public String targetPath;
    public String targetFeed;
    public String lpCategory;
    public String image;
    public boolean openWithBrowser;

    /**
     * With the no-argument form, every String field starts as null, the coordinates as 0.0 and
     * openWithBrowser as false, until the caller sets them.
     */
    public TargetItem() {
    }

    /**
     * This constructor never sets image or openWithBrowser, so they stay null and false until they
     * are assigned directly.
     */
    public TargetItem(String sourceId, String catCode, String title, String subtitle, String targetType,
            double latitude, double longitude, String targetId, String updateMode, String targetUrl,
            String targetPath, String targetFeed, String lpCategory) {
        this.sourceId = sourceId;
        this.catCode = catCode;
        this.title = title;
        this.subtitle = subtitle;
        this.targetType = targetType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.targetId = targetId;
        this.updateMode = updateMode;
        this.targetUrl = targetUrl;
        this.targetPath = targetPath;
        this.targetFeed = targetFeed;
        this.lpCategory = lpCategory;
    }
}
