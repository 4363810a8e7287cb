/*
 * Names the dimension resource ids for icons, labels, images and list thumbnails. The values are
 * resource ids; pixel sizes come from the resources, for example through getDimensionPixelSize.
 */
package eu.valriza.game.asiamap;

/**
 * Dimension resource ids.
 */
public final class DimenIds {
    public static final int ICON_HEIGHT = R.dimen.icon_height;
    public static final int ICON_WIDTH = R.dimen.icon_width;
    public static final int LABEL_HEIGHT = R.dimen.label_height;
    public static final int LABEL_WIDTH = R.dimen.label_width;
    /**
     * From here the names switch to camel case and then to underscores; both styles are live
     * constants, so search for both spellings when renaming.
     */
    public static final int imageHeight = R.dimen.image_height;
    public static final int imageWidth = R.dimen.image_width;
    public static final int listImageHeight = R.dimen.list_image_height;
    public static final int listImageWidth = R.dimen.list_image_width;
    public static final int listThumbHeight = R.dimen.list_thumb_height;
    public static final int listThumbWidth = R.dimen.list_thumb_width;
    public static final int list_large_height = R.dimen.list_large_height;
    public static final int list_large_width = R.dimen.list_large_width;
    public static final int list_small_height = R.dimen.list_small_height;
    public static final int list_small_width = R.dimen.list_small_width;

    private DimenIds() {
    }
}
