/*
 * Serializable group record with two nested enums: KindType carries an int code and RoleType a
 * string code for each constant. default_role starts at ADMIN and visible_content at true, and
 * copy overwrites every field from another Group, including id.
 */
package com.meldevo.android.persistence;

import java.io.Serializable;

public class Group implements Serializable{

	private static final long serialVersionUID = -7697654088878017578L;

	public enum KindType {
		PUBLIC(0), PRIVATE(1);

		KindType(int id) {
			this.value = id;
		}

		public final int value;
	};

	public enum RoleType {
		ADMIN("admin"), ANSWERER("answerer"), ASKER("asker");

		RoleType(String id) {
			this.value = id;
		}

		public final String value;
	};

	public int id;
	public String name;
	public String description;
	public RoleType default_role = RoleType.ADMIN;
	public int credits;
	public KindType kind;
	public String icon_url;
	public boolean visible_content = true;

	/**
	 * Assigns each field by reference from newGroup, so both objects then share the same String
	 * and enum values; a null newGroup throws NullPointerException.
	 */
	public void copy(Group newGroup) {
		credits = newGroup.credits;
		description = newGroup.description;
		kind = newGroup.kind;
		name = newGroup.name;
		default_role = newGroup.default_role;
		icon_url = newGroup.icon_url;
		visible_content = newGroup.visible_content;
		id = newGroup.id;
	}
};
