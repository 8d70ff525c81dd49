/*
 * Wraps an IHdif port and forwards sending, reading and closing to it. connection() uses a port
 * set through setPort, or else builds a LAN handle from the address given to setIP. A static queue
 * shared by every instance carries messages: put adds them, and each run() call takes one String,
 * encodes it, prints its hex form and sends it through the port. The ICommand passed to the
 * constructor is used only for image uploads.
 */
package com.pelvivo.receiptpter;

import com.pelvivo.eiprinter.LanPortHandle;
import com.pelvivo.hdif.IHdif;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ReceiptPrinter implements IHdif {

    /**
     * Stays null until setPort or connection() assigns it; sendMsg(ArrayList) and getMsg
     * dereference it without a check.
     */
    private IHdif port;
    private ICommand comm;
    /**
     * Static, so every ReceiptPrinter and every caller of put/get share one queue.
     */
    private static LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private boolean isrun = true;
    private String ip;

    public ReceiptPrinter(ICommand comm) {
        this.comm = comm;
    }

    public void setPort(IHdif port) {
        this.port = port;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    @Override
    public boolean sendMsg(String msg) {
        // Never sends anything and always returns false.
        return false;
    }

    @Override
    public boolean sendMsg(ArrayList<Byte> msg) {
        return this.port.sendMsg(msg);
    }

    @Override
    public boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // When no port is set, ip must be set first; each failure is printed and the method
        // returns false.
        if(this.port!=null)
            return port.connection();
        boolean res=false;
        try{
            // no port set: fall back to a LAN connection on the configured ip
            this.port = new LanPortHandle(ip);
            res = port.connection();
        }catch(UnknownHostException e) {
            System.out.println("Lan " + "UnknownHostException");
        }catch(IOException e) {
            System.out.println("Lan " + "IOException");
        }catch(NullPointerException e) {
            System.out.println("Lan " + "連線 失敗 ip:"+ip);
        }

        return res;
    }
    
    @Override
    public boolean isConnection() {
        // Reflects only whether close() has been called, not the port's state.
        return this.isrun;
    }

    @Override
    public void close() {
        // The flag is cleared before the port is touched, so it is already false even when a null
        // port makes close() throw.
        isrun=false;
        try {
            port.close();
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void put(Object product) throws InterruptedException {
        queue.put(product);
    }

    public static Object get() throws InterruptedException {
        return queue.take();
    }

    @Override
    public ArrayList<Byte> getMsg() {
        return this.port.getMsg();
    }

    /**
     * Handles exactly one item per call and blocks in take() until one is available. A non-String
     * item fails the cast, the error is printed and the item is lost. Encoding uses a fresh
     * CommandEsc, not comm.
     */
    public void run() {
        Object msg=null;
        try{
            if((msg=get())!=null) {
                CommandEsc esc =new CommandEsc();
                ArrayList<Byte> c = esc.encode((String)msg);
                System.out.println(fConvertByteArrayList2String(c));
                this.sendMsg(c);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void fImageUpload(String sImagePath) {
    	comm.fImageUpload(sImagePath);
    }

    public String fConvertByteArrayList2String(ArrayList<Byte> tmpArray)
    {
        StringBuilder sb = new StringBuilder();

        tmpArray.forEach(n -> {
            // Masking turns the signed byte into 0–255, so (byte)0xA0, which is -96, prints as
            // "a0" and not "ffffffa0".
            sb.append(String.format("%02x", n.byteValue() & 0xFF));
        });

        return sb.toString();
    }
}
