/*
 * Holds one city's data for the picker list. The id, titles, category, sort index, description and
 * region code are fixed at construction, while the two icons start null and are filled in later
 * through the setters. CREATOR can also rebuild the data fields from a Parcel.
 */
package eu.valriza.game.asiamap.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class CityItem {

	/**
	 * createFromParcel reads the fields in the order cityId, subtitle, title, category, sortIndex,
	 * description, regionCode, and whatever writes the Parcel must use the same order; icons are
	 * not read.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        
		@Override
        public CityItem createFromParcel(Parcel in) {
            
			return new CityItem(in);
        }
        @Override
        public CityItem[] newArray(int size) {
            
        	return new CityItem[size];
        }
    };
	
	private long cityId;
	private String subtitle;
	private String title;
    private int category;
    private int sortIndex;
    private String description;
    private int regionCode;
	private Drawable normalIcon;
	private Drawable selectedIcon;
    

	public String getSubtitle() {
		
		return subtitle;
	}

	public int getRegionCode() {
		
		return this.regionCode;
	}
	
	public String getDescription() {
		
		return this.description;
	}
	
	public int getSortIndex() {
		
		return sortIndex;
	}
	
	public Drawable getNormalIcon() {
		
		return this.normalIcon;
	}
	
	public Drawable getSelectedIcon() {
		
		return this.selectedIcon;
	}
	
	public long getCityId() {
		
		return this.cityId;
	}

	public String getTitle() {
		
		return title;
	}

	public int getCategory() {
		
		return category;
	}

	public void setNormalIcon(Drawable normalIcon) {
		
		this.normalIcon = normalIcon;
	}

	public void setSelectedIcon(Drawable selectedIcon) {
		
		this.selectedIcon = selectedIcon;
	}

	/**
	 * Returning the title makes any view that renders items through toString show the city name.
	 */
	@Override
	public String toString()
	{
	    return getTitle();
	}
	
	public CityItem(long cityId,
			String subtitle,
			String title,
			int category,
			int sortIndex,
			String description,
			int regionCode) {
		
		super();
		
		this.cityId = cityId;
		this.subtitle = subtitle;
		this.title = title;
		this.category = category;
		this.sortIndex = sortIndex;
		this.description = description;
		this.regionCode = regionCode;
		this.normalIcon = null;
		this.selectedIcon = null;
	}

	/**
	 * A failed read is swallowed, leaving that field and all later fields at their defaults, 0 or
	 * null.
	 */
	private CityItem(Parcel in) {
        
		super();
	    
	    try {
	    	
	    	this.cityId = in.readLong();
	    	this.subtitle = in.readString();
	    	this.title = in.readString();
	    	this.category = in.readInt();
	    	this.sortIndex = in.readInt();
	    	this.description = in.readString();
	    	this.regionCode = in.readInt();
	    } catch (Exception e) {}
    }
}
