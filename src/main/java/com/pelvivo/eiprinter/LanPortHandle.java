package com.pelvivo.eiprinter;

import java.io.IOException;
import java.util.ArrayList;

import com.pelvivo.hdif.IHdif;

public class LanPortHandle implements IHdif {
	public LanPortHandle(String ip) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}
	public boolean sendMsg(String msg) { return false; }
	public boolean sendMsg(ArrayList<Byte> msg) { return false; }
	public ArrayList<Byte> getMsg() { return null; }
	public boolean connection() { return false; }
	public boolean isConnection() { return false; }
	public void close() { }
}
