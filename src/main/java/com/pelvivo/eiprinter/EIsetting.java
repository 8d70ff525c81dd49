/*
 * Reads the warning_message and port_detect keys of the settings file once, when constructed, into
 * Option holders whose flag can be changed later.
 */
package com.pelvivo.eiprinter;

import java.util.Properties;

/**
 * The on/off options of the settings file.
 */
public class EIsetting {
	public static class Option {
		public boolean checker;

		public Option(boolean checker) {
			this.checker = checker;
		}
	}

	/** 跳出警告視窗 (否則只寫 log) */
	public Option WarningMessage;
	/** 列印前後查詢印表機狀態 */
	public Option portDetect;

	public EIsetting() {
		Properties settings = EiprinterData.loadSettings();
		// Boolean.parseBoolean ignores case, so "TRUE" turns the option on; a missing key gives
		// false.
		WarningMessage = new Option(Boolean.parseBoolean(settings.getProperty("warning_message", "false").trim()));
		portDetect = new Option(Boolean.parseBoolean(settings.getProperty("port_detect", "false").trim()));
	}
}
