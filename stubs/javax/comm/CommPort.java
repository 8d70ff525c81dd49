package javax.comm;

public abstract class CommPort {
}
