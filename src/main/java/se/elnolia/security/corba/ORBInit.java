package se.elnolia.security.corba;

public class ORBInit {

    /**
     * @return true when this JVM is a node's server (system property
     *         se.elnolia.security.server)
     */
    public static boolean isServer() {
        return Boolean.getBoolean("se.elnolia.security.server");
    }
}
