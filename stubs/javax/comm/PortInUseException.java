package javax.comm;
public class PortInUseException extends Exception {}
