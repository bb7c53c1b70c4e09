/*
 * Stand-in for the client side of the sign-on unit (SSU), a sign-in service
 * that is not rebuilt here. It stands for a user who has already signed on:
 * while se.elnolia.security.ssu.authenticationenabled is true, it reads the
 * user's credentials from the PKCS#12 file named by
 * se.elnolia.security.ssu.credentials, opened with the password
 * se.elnolia.security.ssu.password.
 */
package se.elnolia.security.login;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;

import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;

public class LoginContext {

    private static final LoginContext instance = new LoginContext();

    public static LoginContext getInstance() {
        return instance;
    }

    /** @return the signed-on user's key entry, or null when none signed on */
    public Credentials getCredentials() throws CredentialsException {
        return getCredentials(null);
    }

    /** @return the key entry with the alias displayName (any, when null), or null */
    public Credentials getCredentials(String displayName) throws CredentialsException {
        if (!Boolean.getBoolean("se.elnolia.security.ssu.authenticationenabled")) {
            return null;
        }
        char[] password = System.getProperty("se.elnolia.security.ssu.password", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("se.elnolia.security.ssu.credentials", ""))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias) && (displayName == null || alias.equals(displayName))) {
                    return new Credentials(store.getCertificateChain(alias), (PrivateKey) store.getKey(alias, password));
                }
            }
            return null;
        } catch (IOException | GeneralSecurityException e) {
            throw new CredentialsException("Could not read the signed-on user's credentials: " + e);
        }
    }
}
