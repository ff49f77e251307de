/*
 * Tests creating, listing, reading, updating and deleting translation items through
 * TranslationController. It also tests paging translation_item rows with Criteria, using a start
 * key, a direction and a limit. A last test checks that Criteria refuses to query until its from
 * clause and mapper are set.
 */
package cc.veltaza.platform.services.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.veltaza.foundation.integrations.DatabaseUtil;
import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.platform.services.Criteria;

import java.util.List;

import org.junit.Test;

public class TranslationTest {

	/**
	 * All items use locale de; the caller's prefix makes the names unique for each run.
	 */
	static TranslationItem item(String name, String translated) {
		TranslationItem item = new TranslationItem();
		item.locale = "de";
		item.name = name;
		item.translated = translated;
		return item;
	}

	/**
	 * Only the start key, the direction flag and the limit vary between calls; the table and the
	 * row mapper are set the same way each time.
	 */
	static Criteria<TranslationItem> page(String afterKey, boolean desc, int limit) {
		Criteria<TranslationItem> criteria = new Criteria<>(afterKey, null, null, null, desc, 0, limit);
		criteria.setFromClause("FROM translation_item");
		criteria.setMapper(TranslationItem.mapper);
		return criteria;
	}

	@Test
	public void itemsAreCreatedListedUpdatedAndDeleted() {
		String prefix = "t" + System.nanoTime() + ".";
		TranslationItem hello = TranslationController.create(item(prefix + "hello", "Hallo"), 7L);
		TranslationItem bye = TranslationController.create(item(prefix + "bye", "Tschuess"), 7L);

		// Starting just below hello's id, an ascending page of 2 is expected to give hello and
		// then bye.
		String before = String.valueOf(hello.id - 1);
		List<TranslationItem> page = DatabaseUtil.get(h -> page(before, false, 2).getResults(h));
		assertEquals(hello.id, page.get(0).id);
		assertEquals("Tschuess", page.get(1).translated);
		// The count is 2 even with a limit of 1, so getCount ignores the page size; a descending
		// page of 1 gives bye.
		assertEquals(Integer.valueOf(2), DatabaseUtil.get(h -> page(before, false, 1).getCount(h)));
		assertEquals(bye.id, DatabaseUtil.get(h -> page(before, true, 1).getResults(h)).get(0).id);
		assertEquals(2, TranslationController.list(prefix).size());

		bye.translated = "Auf Wiedersehen";
		TranslationController.update(bye, 8L);
		TranslationItem read = TranslationController.read(bye.getKey());
		assertEquals("Auf Wiedersehen", read.translated);
		assertEquals(Long.valueOf(8), read.updatedBy);

		// delete returns true for an existing item; afterwards read gives null and the prefix
		// lists nothing.
		assertTrue(TranslationController.delete(hello.getKey()));
		assertTrue(TranslationController.delete(bye.getKey()));
		assertNull(TranslationController.read(bye.getKey()));
		assertEquals(0, TranslationController.list(prefix).size());
	}

	@Test
	public void criteriaNeedsFromClauseAndMapper() {
		// With nothing configured, getCount fails on the missing from clause; once that is set,
		// getResults fails on the missing mapper.
		Criteria<TranslationItem> criteria = new Criteria<>(null, null, null, null, null, null, null);
		try {
			DatabaseUtil.get(h -> criteria.getCount(h));
			fail();
		} catch (VeltazaException e) {
			assertEquals("fromClause must be set", e.getMessage());
		}
		criteria.setFromClause("FROM translation_item");
		try {
			DatabaseUtil.get(h -> criteria.getResults(h));
			fail();
		} catch (VeltazaException e) {
			assertEquals("mapper must be set", e.getMessage());
		}
	}

}
