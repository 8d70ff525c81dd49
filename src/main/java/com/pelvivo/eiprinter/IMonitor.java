/*
 * A single entry point that starts a watcher and may fail with an I/O error or an interruption.
 */
package com.pelvivo.eiprinter;

import java.io.IOException;

public interface IMonitor {
	void startMonitor() throws IOException, InterruptedException;
}
