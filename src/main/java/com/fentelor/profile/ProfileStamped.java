/*
 * Gives requests and assertions an ID and timestamp: the no-argument constructor creates a
 * "uuid:"-prefixed ID and the current time, and the other takes both as given.
 */
package com.fentelor.profile;

import com.fentelor.uuid.UUID;

import java.util.Date;

public abstract class ProfileStamped {

	String id;
	Date date;
	
	ProfileStamped() {
		this.id = "uuid:" + UUID.generate().toString();
		this.date = new Date();
	}

	ProfileStamped(String id, Date date) {
		this.id = id;
		this.date = date;
	}
	
	public String getID() {
		return this.id;
	}
	
	public Date getDate() {
		return this.date;
	}
	
}
