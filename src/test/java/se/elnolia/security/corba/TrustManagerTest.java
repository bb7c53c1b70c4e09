/*
 * Drives X509TrustManager on the server side and X509ClientTrustManager on the client side
 * directly, as the SSL layer would, with chains loaded from the generated PKCS#12 files. Each test
 * sets the static trustedCertsPath before it builds a manager, because that field is shared by
 * every test in the JVM.
 */
package se.elnolia.security.corba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.elnolia.security.corba.TestCredentials.file;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.omg.CORBA.INITIALIZE;

/**
 * The node's trust managers as the SSL layer calls them, on credentials made
 * by the README's script; the CA's *.trustedCert is in corba_peers.
 */
class TrustManagerTest {

    /**
     * Evaluating this makes TestCredentials build the credentials when the class loads;
     * corba_peers sits beside node.p12.
     */
    private static final String PEERS = new File(file("node.p12")).getParent() + "/corba_peers/";

    @Test
    void serverSideTrustsOwnAndTrustedChainsOnly() throws Exception {
        X509TrustManager.trustedCertsPath = PEERS;
        X509TrustManager tm = new X509TrustManager(file("node.p12"), TestCredentials.NODE_PASSWORD);
        tm.checkClientTrusted(TestCredentials.chain("node.p12", TestCredentials.NODE_PASSWORD), "RSA");
        X509Certificate[] user = TestCredentials.chain("user.p12", "secmgmt");
        tm.checkClientTrusted(user, "RSA");
        assertTrue(tm.isClientTrusted(user));
        X509Certificate[] stranger = TestCredentials.chain("stranger.p12", "secmgmt");
        // The stranger is self-signed and its certificate is not in corba_peers, so both the
        // throwing check and the boolean check refuse it.
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(stranger, "RSA"));
        assertFalse(tm.isClientTrusted(stranger));
        // A null or empty chain is an argument error, not a trust failure.
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(new X509Certificate[0], "RSA"));
    }

    @Test
    void clientSideTrustsChainsHoldingOwnCertificate() throws Exception {
        // A directory that doesn't exist leaves only node.p12 to trust from. The user's chain is
        // still accepted and the stranger's is refused.
        X509ClientTrustManager.trustedCertsPath = "no-trusted-certs";
        X509ClientTrustManager tm = new X509ClientTrustManager(file("node.p12"), TestCredentials.NODE_PASSWORD);
        tm.checkServerTrusted(TestCredentials.chain("user.p12", "secmgmt"), "RSA");
        X509Certificate[] stranger = TestCredentials.chain("stranger.p12", "secmgmt");
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(stranger, "RSA"));
    }

    @Test
    void clientSideTrustsChainsThatTrustedCertificatesVouchFor() throws Exception {
        X509ClientTrustManager.trustedCertsPath = PEERS;
        X509ClientTrustManager tm = new X509ClientTrustManager(file("stranger.p12"), "secmgmt");
        X509Certificate[] user = TestCredentials.chain("user.p12", "secmgmt");
        tm.checkServerTrusted(user, "RSA");
        assertTrue(tm.isClientTrusted(user));
        // The accepted issuers list the certificate from corba_peers first, equal to the user's
        // issuer user[1], then the manager's own stranger certificate.
        assertArrayEquals(new X509Certificate[] { user[1], TestCredentials.chain("stranger.p12", "secmgmt")[0] },
                tm.getAcceptedIssuers());
    }

    @Test
    void missingOrLockedNodeCredentialsStopBoth() {
        // Messages are compared exactly, including the trailing space after "broken".
        String missing = "The local p12 certificate file could not be found at: missing.p12";
        String broken = "The local p12 certificate file: " + file("node.p12") + " is broken. ";
        assertInitializeFails(missing, () -> new X509TrustManager("missing.p12", "x"));
        assertInitializeFails(missing, () -> new X509ClientTrustManager("missing.p12", "x"));
        // A wrong password for an existing file reports the file as broken, not as missing.
        assertInitializeFails(broken, () -> new X509TrustManager(file("node.p12"), "wrong"));
        assertInitializeFails(broken, () -> new X509ClientTrustManager(file("node.p12"), "wrong"));
    }

    private static void assertInitializeFails(String message, Executable create) {
        INITIALIZE e = assertThrows(INITIALIZE.class, create);
        assertEquals(message, e.getMessage());
    }
}
