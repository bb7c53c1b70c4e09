/*
 * Turns PKCS#12 key material held in memory into a KeyStore, opened with the given password. A
 * wrong password or damaged bytes come out as the IOException or GeneralSecurityException thrown
 * by load.
 */
package se.elnolia.security.corba;

import com.prismtech.corba.security.KeyStorePlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads the node's PKCS#12 key material for the SSL layer.
 */
public class KeyStorePluginImpl implements KeyStorePlugin {

    public KeyStore load(byte[] pkcs12, char[] password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12), password);
        return store;
    }
}
