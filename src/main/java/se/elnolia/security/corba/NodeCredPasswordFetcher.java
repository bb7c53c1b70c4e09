package se.elnolia.security.corba;

/**
 * Gives the password of the node credentials; the node platform implements it
 * and hands it in as the ORB initial reference "NodeCredPasswordFetcher".
 */
public interface NodeCredPasswordFetcher {

    String getNodeCredPassword() throws NodeCredPasswdNotAccessibleException;

    public static class NodeCredPasswdNotAccessibleException extends Exception {

        public NodeCredPasswdNotAccessibleException(String msg) {
            super(msg);
        }
    }
}
