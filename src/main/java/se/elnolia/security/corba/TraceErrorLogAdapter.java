package se.elnolia.security.corba;

/**
 * The node platform's trace and error log, handed in as the ORB initial
 * reference "TraceErrorLogAdapter".
 */
public interface TraceErrorLogAdapter {

    void trace(int level, Class clazz, String msg);

    void traceStack(int level, Class clazz, String msg, Throwable t);

    void info(Class clazz, String msg);
}
