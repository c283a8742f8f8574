/*
 * Checks that persisted objects outlive the instance that saved them. A group list written through
 * one GroupsDB is read back by a second, empty GroupsDB. A PersistentObject subclass whose second
 * save fails must still load the value of its first save.
 */
package com.dortevex.android.utilslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.app.GlobalData;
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
		// get(7) finds a group by its id, while getGroupAt(0) goes by position. The test expects
		// Family, which was set second, at position 0.
		assertEquals("Family", loaded.getGroupAt(0).name);
	}

	/**
	 * Smallest possible PersistentObject. Its text field is typed Object so a test can put a
	 * non-serializable value in it and make save return false.
	 */
	private static class Note extends PersistentObject<Note> {
		private static final long serialVersionUID = 1L;
		Object text;

		@Override
		public void copy(Note obj) {
			if (obj != null) {
				text = obj.text;
			}
		}
	}

	@Test
	public void aFailedSaveKeepsThePreviousSave() {
		Context context = GlobalData.getInstance().getContext();
		Note note = new Note();
		note.text = "first";
		assertTrue(note.save(context));
		note.text = new Object(); // cannot be serialized
		assertFalse(note.save(context));

		Note loaded = new Note();
		loaded.load(context);
		assertEquals("first", loaded.text);
	}
}
