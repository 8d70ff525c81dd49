package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    public static Enumeration getPortIdentifiers() { return new Vector().elements(); }
    public int getPortType() { return PORT_SERIAL; }
    public String getName() { return null; }
    public CommPort open(String appName, int timeout) throws PortInUseException { return null; }
}
