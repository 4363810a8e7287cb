/*
 * Holds one row's data. Every field but the two drawables is fixed at construction, and those two
 * have setters so decoded images can be kept on the item and reused when the row is bound again.
 */
package eu.valriza.game.asiamap.dialogs;

import android.graphics.drawable.Drawable;

/**
 * A city row of the city picker: its id, texts, owner country and where its image comes from
 * (kind 0 = a drawable resource, any other kind = the image path with the asset path as
 * fallback), and two lazily loaded drawables.
 */
public class ImageListItem {

	private long id;
	private String title;
	private String subtitle;
	private String assetPath;
	private long countryId;
	private int kind;
	private int resourceId;
	private String imagePath;
	private int level;
	/**
	 * Both drawables stay null until set, so readers must treat null as no image yet.
	 */
	private Drawable smallDrawable;
	private Drawable largeDrawable;

	public ImageListItem(long id,
			String title,
			String subtitle,
			String assetPath,
			long countryId,
			int kind,
			int resourceId,
			String imagePath,
			int level) {
		
		super();
		
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.assetPath = assetPath;
		this.countryId = countryId;
		this.kind = kind;
		this.resourceId = resourceId;
		this.imagePath = imagePath;
		this.level = level;
		// The drawables start out null, so the adapter loads them when the row is first shown.
		this.smallDrawable = null;
		this.largeDrawable = null;
	}

	public long getId() {
		
		return id;
	}

	public String getTitle() {
		
		return title;
	}

	public String getSubtitle() {
		
		return subtitle;
	}

	public String getAssetPath() {
		
		return assetPath;
	}

	public long getCountryId() {
		
		return countryId;
	}

	public int getKind() {
		
		return kind;
	}

	public int getResourceId() {
		
		return resourceId;
	}

	public String getImagePath() {
		
		return imagePath;
	}

	public Drawable getSmallDrawable() {
		
		return smallDrawable;
	}

	/**
	 * Passing null clears the kept image, so the next reader sees the item as not loaded.
	 */
	public void setSmallDrawable(Drawable smallDrawable) {
		
		this.smallDrawable = smallDrawable;
	}

	public Drawable getLargeDrawable() {
		
		return largeDrawable;
	}

	/**
	 * Same rule as setSmallDrawable: null means no large image is held.
	 */
	public void setLargeDrawable(Drawable largeDrawable) {
		
		this.largeDrawable = largeDrawable;
	}
}
