package com.pelvivo.hdif;

import java.util.ArrayList;

/**
 * A connection to the printer: a COM port or the LAN.
 */
public interface IHdif {
	boolean sendMsg(String msg);

	/**
	 * Both send overloads report their outcome as a boolean and declare no checked exceptions.
	 */
	boolean sendMsg(ArrayList<Byte> msg);

	ArrayList<Byte> getMsg();

	boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException;

	boolean isConnection() throws InstantiationException, IllegalAccessException, ClassNotFoundException;

	void close();
}
