/*
 * Checks ItemResolve.resolveData, which reads "name,price,qty[,remark]" items from a given line
 * index on and returns null instead of a list when nothing parses.
 */
package com.pelvivo.eiprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItemResolveTest {
	private final ItemResolve reader = new ItemResolve();

	@Test
	public void readsOneItemALineFromTheGoodsStart() {
		// Index 1 skips "S001"; 30 x 2 = 60; "-" gives taxType 3 and is dropped from the name; the
		// blank line is skipped, yet the second item's seq is 2.
		List<Item> items = reader.resolveData(Arrays.asList("S001", "綠茶,30,2", "", "-米,12.5,4,散裝"), 1, true);
		assertEquals(2, items.size());
		assertEquals(60, items.get(0).amount, 0);
		assertEquals(1, items.get(0).taxType);
		assertEquals(2, items.get(1).seq);
		assertEquals("散裝", items.get(1).remark);
		assertEquals(3, items.get(1).taxType);
		assertEquals("米:4:12.5", items.get(1).toInvoceString());
	}

	@Test
	public void givesNullForNoItemOrALineThatDoesNotParse() {
		assertNull(reader.resolveData(Arrays.asList("S001", ""), 1, false));
		assertNull(reader.resolveData(Arrays.asList("綠茶,三十,2"), 0, false));
		// With the flag false a fourth field fails the line, while with true above it was read as
		// a remark.
		assertNull(reader.resolveData(Arrays.asList("綠茶,30,2,冰"), 0, false));
		assertNull(reader.resolveData(Arrays.asList(",30,2"), 0, false));
	}
}
