/*
 * Stand-in for the SSL layer of PrismTech's ORB (served by no registry): what
 * the CSU configures on its SSL currents. It builds the TLS context from the
 * key material, trust managers and secure random it is given; it does not
 * carry the ORB's connections.
 */
package com.prismtech.corba.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.omg.CORBA.LocalObject;

public class SSLCurrent extends LocalObject {

    private SecureRandom secureRandom;
    private X509TrustManager[] trustManagers;
    private KeyStorePlugin keyStorePlugin;
    private SSLContext sslContext;

    public void setSecureRandom(SecureRandom random) {
        secureRandom = random;
    }

    public void setTrustManagers(X509TrustManager[] managers) {
        trustManagers = managers;
    }

    public void setKeyStorePlugin(KeyStorePlugin plugin) {
        keyStorePlugin = plugin;
    }

    public void setPKCS12Keystore(byte[] pkcs12, char[] keyPassword, char[] storePassword)
            throws GeneralSecurityException, IOException {
        KeyStore store;
        if (keyStorePlugin != null) {
            store = keyStorePlugin.load(pkcs12, storePassword);
        } else {
            store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pkcs12), storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, keyPassword);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers, secureRandom);
        sslContext = context;
    }
}
