/*
 * Stand-in for the sign-on unit (SSU), a sign-in service that is not rebuilt
 * here: a signed-on user's certificate chain and private key.
 */
package se.elnolia.security.login.creds;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class Credentials {

    private final Certificate[] certificateChain;
    private final PrivateKey privateKey;

    public Credentials(Certificate[] certificateChain, PrivateKey privateKey) {
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
