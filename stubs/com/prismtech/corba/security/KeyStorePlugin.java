/*
 * Stand-in for the SSL layer of PrismTech's ORB (served by no registry):
 * loads the key material that an SSL current is given.
 */
package com.prismtech.corba.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public interface KeyStorePlugin {

    KeyStore load(byte[] pkcs12, char[] password) throws GeneralSecurityException, IOException;
}
