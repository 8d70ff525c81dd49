package com.pelvivo.eiprinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the goods lines of data.txt, one item a line: "name,unit price,quantity", with
 * ",remark" after them when 商品備註 is checked. Blank lines are skipped.
 */
public class ItemResolve implements IResolve {
	@Override
	public List<Item> resolveData(List<String> lines, int start, boolean itemRemark) {
		List<Item> items = new ArrayList<Item>();
		// A negative start reads from the first line.
		for (int i = Math.max(start, 0); i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty())
				continue;
			// Limit -1 keeps trailing empty fields, so "a,1," has three parts and then fails on
			// the empty quantity.
			String[] parts = line.split(",", -1);
			if (parts.length != 3 && !(itemRemark && parts.length == 4))
				return null;
			String name = parts[0].trim();
			if (name.isEmpty())
				return null;
			try {
				double price = Double.parseDouble(parts[1].trim());
				double count = Double.parseDouble(parts[2].trim());
				String remark = parts.length == 4 ? parts[3].trim() : "";
				// seq counts the items added, so skipped blank lines leave no gap.
				items.add(new Item(name, price, count, remark, items.size() + 1));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return items.isEmpty() ? null : items;
	}
}
