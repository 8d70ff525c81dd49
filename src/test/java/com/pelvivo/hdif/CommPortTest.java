package com.pelvivo.hdif;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.pelvivo.eiprinter.TestEnv;

public class CommPortTest {

	/**
	 * A port whose output could not be opened is let go, so it connects once its folder is there.
	 */
	@Test
	public void releasesAPortWhoseStreamFailed() throws Exception {
		TestEnv.reset("com_ports=COM1=./com/com1.out");
		// The file goes first, since a folder is only deleted when empty; without the folder the
		// output cannot open.
		new File("com/com1.out").delete();
		new File("com").delete();
		CommPort port = new CommPort();
		port.setSerialPort("COM1", 9600);
		assertFalse(port.connection());
		new File("com").mkdirs();
		assertTrue(port.connection());
		port.close();
	}
}
