package com.pelvivo.eiprinter;

import java.util.List;

/**
 * Reads the item lines of data.txt.
 */
public interface IResolve {
	/**
	 * Items from lines[start] to the end; null when there is none or a line does not parse.
	 */
	List<Item> resolveData(List<String> lines, int start, boolean itemRemark);
}
