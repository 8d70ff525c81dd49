package com.pelvivo.eiprinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Static helpers for dates, files and XML shared by the printer, the XML writers and the window.
 */
public class EIFunctions {

	/**
	 * The log time stamp.
	 */
	public static String DateTime() {
		return DateTime("yyyy-MM-dd HH:mm:ss");
	}

	public static String DateTime(String format) {
		// A new SimpleDateFormat on each call, since one instance must not be shared between
		// threads.
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * Converts value from one date format to another; a value that does not parse gives "".
	 */
	public static String DateTime(String value, String fromFormat, String toFormat) {
		try {
			// Parsing is lenient and reads only a leading match, so out-of-range fields roll over
			// and trailing text is ignored. From yyyyMMdd to yyyy-MM-dd only adds the dashes.
			return new SimpleDateFormat(toFormat).format(new SimpleDateFormat(fromFormat).parse(value));
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Moves fromDir + fileName into toDir, creating toDir and replacing an older file there.
	 */
	public static boolean FileMove(String fileName, String fromDir, String toDir) {
		try {
			File dir = new File(toDir);
			// The result of mkdirs is not checked; a folder that cannot be made shows up as the
			// IOException of the move.
			dir.mkdirs();
			// REPLACE_EXISTING lets a second file of the same name overwrite the first instead of
			// failing the move.
			Files.move(new File(fromDir, fileName).toPath(), new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean FileDel(String path) {
		// False when the file is missing or was not deleted.
		return new File(path).delete();
	}

	/**
	 * Writes content into dir + fileName in the given encoding, creating dir and overwriting the
	 * file.
	 */
	public static boolean FileOutPut(String content, String dir, String fileName, String encoding) {
		File folder = new File(dir);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
			// An unknown encoding name throws UnsupportedEncodingException, which is an
			// IOException, so it also gives false.
			out.write(content.getBytes(encoding));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The text of the first element named tag in the XML file, "" when there is none.
	 */
	public static String getXMLtagContext(File file, String tag) throws IOException {
		try {
			// The whole file is parsed on every call.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(tag);
			return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Parser failures are wrapped so callers handle a single exception type.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Empty text or text that is not a whole number gives 0.
	 */
	public static int ConvertToInt(String value) {
		try {
			// "1.5", blank text, values outside the int range and null all give 0.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}
}
