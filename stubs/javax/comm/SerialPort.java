package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialPort extends CommPort {
    public abstract OutputStream getOutputStream() throws IOException;
    public abstract InputStream getInputStream() throws IOException;
    public abstract void setSerialPortParams(int rate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException;
    public abstract String getName();
    public abstract void close();
}
