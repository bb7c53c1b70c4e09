/*
 * Routes traces either to an adapter set process-wide through setImplementation or to standard
 * output. All instances share the one static adapter, so setting it once affects every
 * interceptor's logger. The debug property is read on each call, so changing it at runtime takes
 * effect at once.
 */
package se.elnolia.security.corba.interceptor;

import se.elnolia.security.corba.TraceErrorLogAdapter;

/**
 * Traces to the node platform's adapter when one is set, else to the console:
 * info always, trace and traceStack only while se.elnolia.security.debug is true.
 */
public class TraceErrorLogger {

    /**
     * Volatile so an adapter set on one thread is seen by request threads.
     */
    private static volatile TraceErrorLogAdapter implementation;

    public static void setImplementation(TraceErrorLogAdapter adapter) {
        implementation = adapter;
    }

    public void trace(int level, Class clazz, String msg) {
        // Read once into a local so a concurrent setImplementation(null) between the null check
        // and the call cannot cause a NullPointerException.
        TraceErrorLogAdapter adapter = implementation;
        if (adapter != null) {
            adapter.trace(level, clazz, msg);
        } else if (Boolean.getBoolean("se.elnolia.security.debug")) {
            System.out.println(clazz.getName() + ": " + msg);
        }
    }

    public void traceStack(int level, Class clazz, String msg, Throwable t) {
        TraceErrorLogAdapter adapter = implementation;
        if (adapter != null) {
            adapter.traceStack(level, clazz, msg, t);
        } else if (Boolean.getBoolean("se.elnolia.security.debug")) {
            System.out.println(clazz.getName() + ": " + msg);
            t.printStackTrace(System.out);
        }
    }

    public void info(Class clazz, String msg) {
        TraceErrorLogAdapter adapter = implementation;
        if (adapter != null) {
            adapter.info(clazz, msg);
        } else {
            System.out.println(clazz.getName() + ": " + msg);
        }
    }
}
