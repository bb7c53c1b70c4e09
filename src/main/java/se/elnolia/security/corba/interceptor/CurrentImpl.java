package se.elnolia.security.corba.interceptor;

import java.security.SecureRandom;

/**
 * The process's secure random, and the caller identity of the request that
 * the current thread serves.
 */
public class CurrentImpl {

    private static final SecureRandom secureRandom = new SecureRandom();

    private static final ThreadLocal<String> callerIdentity = new ThreadLocal<String>();

    public static SecureRandom getSecureRandom() {
        return secureRandom;
    }

    /**
     * @return the distinguished name of the caller of the request that the
     *         current thread serves, or null
     */
    public static String getCallerIdentity() {
        return callerIdentity.get();
    }

    static void setCallerIdentity(String identity) {
        callerIdentity.set(identity);
    }
}
