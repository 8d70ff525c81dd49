// Stand-in for the javax.comm device API.
package javax.comm;

public class PortInUseException extends Exception {
}
