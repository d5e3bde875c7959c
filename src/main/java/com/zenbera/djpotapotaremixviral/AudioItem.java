package com.zenbera.djpotapotaremixviral;

import java.io.Serializable;

/**
 * One track of a playlist: where it is played from, and how it is shown.
 */
public class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String location;
	public String title;
	public String description;
	public String type;

	public AudioItem(String location, String title, String description, String type) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
