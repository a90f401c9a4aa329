/*
 * Holds a URL and whether it is the initial web site, and can be passed through an Android Parcel.
 * writeToParcel writes the URL and then the flag as 1 or 0, and the Parcel constructor reads them
 * back in that same order.
 */
package de.evlator.gwo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UrlHistoryItem implements Parcelable {

	private String url;
	private boolean isInitialWebSite;
	
	public UrlHistoryItem(String url) {
		this.url = url;
		this.isInitialWebSite = false;
	}
	
	public UrlHistoryItem(String url, boolean isInitialWebSite) {
		this.url = url;
		this.isInitialWebSite = isInitialWebSite;
	}

	public String getUrl() {
		return this.url;
	}
	
	public boolean isInitialWebSite() {
		return this.isInitialWebSite;
	}
	
	// PARCELABLE =================================================================================================================
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.url);
		dest.writeInt(this.isInitialWebSite ? 1 : 0);
	}
	
	public static final Parcelable.Creator<UrlHistoryItem> CREATOR = new Parcelable.Creator<UrlHistoryItem>() {
	    public UrlHistoryItem createFromParcel(Parcel in) {
	        return new UrlHistoryItem(in);
	    }

	    public UrlHistoryItem[] newArray(int size) {
	        return new UrlHistoryItem[size];
	    }
	};
	
	private UrlHistoryItem(Parcel in) {
		this.url = in.readString();
		// Only 1 reads back as true, and the reads must stay in the order writeToParcel used.
		this.isInitialWebSite = in.readInt() == 1 ? true : false;
	}
	
}
