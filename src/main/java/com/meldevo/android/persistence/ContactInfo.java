/*
 * Serializable holder of one contact's fields; toString returns displayName, so anything that
 * prints the object shows that name, or null if it is unset.
 */
package com.meldevo.android.persistence;

import java.io.Serializable;

public class ContactInfo implements Serializable {

	private static final long serialVersionUID = 6237006211004892360L;

	public String name;
	public String address;

	public String displayName;

	public String type;

	public String photo_id;

	public boolean isSelected = false;

	public String toString() {
		return displayName;
	}

}
