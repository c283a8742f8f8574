package com.dortevex.android.utilslib;

import static org.junit.Assert.assertEquals;


import com.meldevo.android.AppTestCase;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.persistence.GroupsDB;

import org.junit.Test;

public class PersistentObjectTest extends AppTestCase {

	@Test
	public void groupsAreSavedAndLoadedAgain() {
		Group a = new Group();
		a.id = 7;
		a.name = "Work";
		Group b = new Group();
		b.id = 3;
		b.name = "Family";
		GroupsDB db = new GroupsDB();
		db.set(new Group[] {a, b});
		db.save();

		GroupsDB loaded = new GroupsDB();
		loaded.load();
		assertEquals(2, loaded.size());
		assertEquals("Work", loaded.get(7).name);
		assertEquals("Family", loaded.getGroupAt(0).name);
	}
}
