/*
 * Turns one listing record, given as a flat quoted "key":"value" string, into public fields that
 * callers read directly. The constructor walks the pairs once and stores the known keys. It then
 * derives the fields that depend on several keys: the photo count, host and URL from photo_info
 * plus posting_id, and the date text and summary from updated plus location. Any key that is
 * missing, has an empty value or is unknown leaves its field at the default declared here.
 */
package talmelia.pro.library.listing;

import talmelia.pro.library.commons.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Listing
{
	public enum Status
	{
	    regular, flagged, deleted, expired
	}

	public String   notes          = "";
	public Status   status         = Status.regular;
	public boolean  featured       = false;
	public String   dateText	   = "";
	public boolean  hidden         = false;

	/**
	 * Set only at the end of the constructor: the short date, the short date plus location, or the
	 * location alone; it stays "" when neither is available.
	 */
	public String   summary        = "";
	public String   title          = "";
	public String   text           = "";
	public String   price          = "";
	public String   postingId      = "";
	public String   location       = "";
	public String	photoUrl       = "";
	public int      photoCount     = 0;
	public String   photoHost      = "";
	public double   latitude       = 0;
	public double   longitude      = 0;
	/**
	 * Epoch seconds; the constructor multiplies it by 1000L before building a Date.
	 */
	public int	    updatedTime    = 0;
	public boolean  pinned         = false;
	public String   listingUrl     = "";
	
	/**
	 * Starts at 1 but becomes whatever AppUtils.parseIntBounded returns whenever a center_id pair
	 * is present.
	 */
	public int      centerId       = 1;
	public String   category       = "";
	public String   subcategory    = "";	
	public String   userId         = "";
	public String   fullName       = "";
	public String	extra          = "";
	public String	phoneNumber    = "";
	public int      bedrooms       = 0;
	public int      bathrooms      = 0;
	public double   distance       = 0;
	public int      rating         = 0;
	/**
	 * True when postingId begins with "dt_"; such posts get a different photo URL scheme and no
	 * date text.
	 */
	public boolean  isDtPost       = false;

	/**
	 * Expects a string such as "title":"Bike","price":"50" with no nesting: the outer quotes are
	 * stripped, the pairs are split on "," and each pair on ":", so a value containing either
	 * sequence is cut apart.
	 */
	public Listing(String jsonValueData)
	{
		String parameterText = jsonValueData.trim().replaceAll("^\"", "").replaceAll("\"$", "");

		String[] parameterSet = parameterText.split("\",\"");
		String   photoInfo = "";
		
		String name, value;
		
		for (int i=0; i<parameterSet.length; i++)
		{
			String[] kvPair = parameterSet[i].split("\":\"");
			
			// A pair is kept only if it split into exactly two non-empty parts, so "notes":""
			// keeps the default notes and a value containing ":" is dropped.
			if ((kvPair.length == 2) && (kvPair[0].length() > 0) && (kvPair[1].length() > 0))
			{
				name  = kvPair[0];
				value = kvPair[1];

				if (name.equals("center_id"))
				{
					centerId = AppUtils.parseIntBounded(value, 0, 0, Integer.MAX_VALUE);
				}
				else
				if (name.equals("text"))
				{
					this.text = AppUtils.decodeField(value);
					// After decoding, literal backslash-r and backslash-n sequences become real CR
					// and LF characters.
					this.text = this.text.replace("\\r", "\r").replace("\\n", "\n");
				}
				else
				if (name.equals("title"))
				{
					this.title = AppUtils.decodeField(value);
				}
				else
				if (name.equals("price"))
				{
					this.price = value;
				}
				else				
				if (name.equals("extra"))
				{
					this.extra = value;
				}
				else
				if (name.equals("location"))
				{
					this.location = AppUtils.decodeField(value);
				}
				else
				if (name.equals("notes"))
				{
					this.notes = AppUtils.decodeField(value);
				}
				else
				if (name.equals("updated"))
				{
					this.updatedTime = AppUtils.parseIntBounded(value, 0, 0, Integer.MAX_VALUE);
				}
				else
				if (name.equals("latitude"))
				{
					this.latitude = AppUtils.parseDoubleBounded(value, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
				}
				else
				if (name.equals("longitude"))
				{
					this.longitude = AppUtils.parseDoubleBounded(value, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
				}
				else
				if (name.equals("photo_info"))
				{
					photoInfo = value;
				}
				else
				if (name.equals("posting_id"))
				{
					this.postingId = value;
				}
				else
				if (name.equals("full_name"))
				{
					this.fullName = value;
				}
				else
				if (name.equals("user_id"))
				{
					this.userId = value;
				}
				else
				if (name.equals("listing_url"))
				{
					this.listingUrl = value;
				}
				else
				if (name.equals("categ"))
				{
					// For example "Housing::Rentals" sets category Housing and subcategory
					// Rentals; any other number of parts leaves both empty.
					String[] categParameterSet = value.split("::");
					
					if (categParameterSet.length == 2)
					{
						this.category    = categParameterSet[0];
						this.subcategory = categParameterSet[1];
					}
				}
			}
		}

		this.isDtPost = this.postingId.startsWith("dt_");
		
		this.photoCount = 0;
		this.photoHost  = "";
		
		// photo_info has the form "count:host"; it is used only when posting_id is present,
		// because every photo URL embeds the posting id.
		if ((photoInfo.contains(":")) && (this.postingId.length() > 0))
		{
			String[] photoInfoSet = photoInfo.split(":");
			
			if ((photoInfoSet.length == 2) && (photoInfoSet[0].length() > 0) && (photoInfoSet[1].length() > 0))
			{
				this.photoCount = AppUtils.parseIntBounded(photoInfoSet[0], 0, 0, Integer.MAX_VALUE);
				
				if (this.photoCount > 0)
				{
					this.photoHost  = photoInfoSet[1];

					if (!this.isDtPost)
					{
				        this.photoUrl = "http://" + this.photoHost + "/ph/" + this.postingId + "/1w";
					}
					else
				    {
						// "dt_123456" yields 123456 and folder "3456"; "dt_42" yields 42 and the
						// zero-padded folder "0042", giving ".../ff/42/0042".
						int postingIdNumber = AppUtils.parseIntBounded(this.postingId.replace("dt_", ""), 0, 0, Integer.MAX_VALUE);
						
				    	String folderNumber = String.format("%04d", (postingIdNumber % 10000));
				    	this.photoUrl = "https://" + AppUtils.photoHostFor(postingIdNumber) + "/ff/"	+ postingIdNumber +  
				    	                "/"        + folderNumber;
				    }
				}				
			}
		}

		String dateString = "";
		
		if ((this.updatedTime > 0) && (!this.isDtPost))
		{			
			this.dateText = AppUtils.formatUpdatedTime(this.updatedTime);
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d");			
			// The long multiplication avoids int overflow; "MMM d" uses the default locale and
			// time zone, e.g. "Mar 5".
			dateString = formatter.format(new Date(this.updatedTime  * 1000L));			
		}		
		else
		  this.dateText = "";

		// This gives "Mar 5 • Downtown", just "Mar 5", or just "Downtown"; with neither, the early
		// return leaves summary as "".
		if ((this.location.length() > 0) && (dateString.length() > 0)) dateString += " \u2022 " + this.location;
		else
		if (dateString.length() > 0) { }
		else
		if (this.location.length() > 0) dateString = this.location;
		else return;
		
		this.summary = dateString;
	}	
}
