/*
 * Configures SSL credentials for a JacORB ORB once it has been initialized. post_init first
 * registers SASIdTokenClientInterceptor and then obtains PKCS#12 bytes, either read from the file
 * named by the hostCredentials attribute or assembled from the login context's certificate chain
 * and RSA private key. The same bytes and passwords go to both the SSL client and the SSL server
 * current objects. Any failure ends as INITIALIZE, which aborts ORB setup.
 */
package se.elnolia.security.corba.interceptor;

import com.prismtech.corba.security.SSLClientCurrent;
import com.prismtech.corba.security.SSLServerCurrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

import se.elnolia.security.login.LoginContext;
import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;

public class ClientInit 
	extends LocalObject 
	implements ORBInitializer {

    private static TraceErrorLogger logger;
    
    static {
        logger = new TraceErrorLogger();
    }
       
	@SuppressWarnings("deprecation")
        public void post_init(ORBInitInfo info) {

		// The same two passwords protect the built keystore and are passed to setPKCS12Keystore
		// below, so a credentials file read from disk must use them too.
		char[] clientPassword = "secmgmt".toCharArray();
		char[] keystorePassword = "secmgmt".toCharArray();
		String usercredsAlias = "usercreds";

		// The interceptor is registered first, so a DuplicateName stops setup before any keystore
		// work is done.
		try {
			info.add_client_request_interceptor(new SASIdTokenClientInterceptor(info));
		}
		catch (DuplicateName e) {
			String errorMessage = "Failed to register SASIdTokenClientInterceptor: " + e;
                        logger.trace(1,this.getClass(),errorMessage);
			throw new INITIALIZE(errorMessage);
		}

		try {

                        // The cast requires JacORB's ORBInitInfoImpl; any other implementation
                        // throws ClassCastException, which the catch below turns into INITIALIZE.
                        ORB orb = ((ORBInitInfoImpl)info).getORB();
			
			byte[] p12 = null;

			String credentialFile = orb.getConfiguration().getAttribute("se.elnolia.security.hostCredentials","");
			if (credentialFile == null || credentialFile.equals("")) {
				KeyStore store = KeyStore.getInstance("PKCS12");
				// load(null, ...) creates an empty PKCS#12 store that can hold the single key
				// entry.
				store.load(null, keystorePassword);

				Certificate[] certChain = getCertificateChain();
				
				Key privateKey = getPrivateKey();

				store.setKeyEntry(usercredsAlias, privateKey, clientPassword, certChain);	
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The store is serialized in memory, so both branches yield bytes in the same form
				// as a .p12 file.
				store.store(baos, keystorePassword);
				p12 = baos.toByteArray();
			}
			else {
				p12 = readCredentialsFromFile(credentialFile);
			}

         
			// If either reference is not registered, the resulting exception is wrapped into
			// INITIALIZE by the catch below.
			SSLClientCurrent clientCurrent = (SSLClientCurrent)info.resolve_initial_references("SSLClientCurrent");
			SSLServerCurrent serverCurrent = (SSLServerCurrent)info.resolve_initial_references("SSLServerCurrent");

			clientCurrent.setSecureRandom(CurrentImpl.getSecureRandom());
			clientCurrent.setPKCS12Keystore(p12, clientPassword, keystorePassword);
			
			serverCurrent.setSecureRandom(CurrentImpl.getSecureRandom());
			// Giving the server current the same bytes as the client means this process presents
			// one identity in both roles.
			serverCurrent.setPKCS12Keystore(p12, clientPassword, keystorePassword);

		}
		catch (Exception e) {
                        logger.traceStack(1,ClientInit.class, "", e);
			throw new INITIALIZE("Failed to initialize PKCS12 keystore" + e);
		}
	}

	@SuppressWarnings("deprecation")
        public void pre_init(ORBInitInfo info) {
	}


	/**
	 * A null credential object gives an INITIALIZE with a configuration hint; it is not caught
	 * here, so that message reaches post_init. Login-context failures are logged and replaced by
	 * the generic INITIALIZE.
	 */
	@SuppressWarnings("deprecation")
        private Certificate[] getCertificateChain() {	
			try {
				Credentials creds = getCredentials(LoginContext.getInstance());
				if (creds == null) {
					throw new INITIALIZE("LoginContext did not contain any credentials. Make sure se.elnolia.security.ssu.authenticationenabled is set.");
				}
				else {
					return creds.getCertificateChain();
				}
			} catch (IllegalStateException e) {
                            logger.traceStack(1,ClientInit.class, "", e);
			} catch (CredentialsException e) {
                            logger.traceStack(1,ClientInit.class, "", e);			
			}
			throw new INITIALIZE("Could not get credentials from SSU");
	}

	/** @return on an application server the credentials of se.elnolia.security.display_name, else the signed-on user's */
	static Credentials getCredentials(LoginContext context) throws CredentialsException {
		Credentials creds = null;
		// Boolean.getBoolean is true only when the property's value is "true", ignoring case.
		if (Boolean.getBoolean("se.elnolia.security.onapplicationserver")) {
			creds = context.getCredentials(System.getProperty("se.elnolia.security.display_name", ""));
		}
		else {
			creds = context.getCredentials();
		}
		return creds;
	}

	/**
	 * The encoded key is rebuilt through an RSA KeyFactory, so only RSA keys in PKCS#8 encoding
	 * succeed; other failures are logged and end in INITIALIZE.
	 */
	@SuppressWarnings("deprecation")
        private Key getPrivateKey()
	throws INITIALIZE {
		
		LoginContext context = LoginContext.getInstance();
			
		try {
			byte[] pkcs8Key = getCredentials(context).getPrivateKey().getEncoded();
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(pkcs8Key);
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePrivate(pkcs8KeySpec);
		} catch (IllegalStateException e) {
                        logger.traceStack(1,ClientInit.class, "", e);
		} catch (CredentialsException e) {
                        logger.traceStack(1,ClientInit.class, "", e);
		} catch (NoSuchAlgorithmException e) {
                        logger.traceStack(1,ClientInit.class, "", e);
		} catch (InvalidKeySpecException e) {
                        logger.traceStack(1,ClientInit.class, "", e);
		}
		throw new INITIALIZE("Could not get private key from SSU");
	}
	
	private byte[] readCredentialsFromFile(String path) {	
		try {
			logger.trace(1,this.getClass(),"Reading credentials from: " + path);
			File file = new File(path);
			// The buffer is sized from file.length(), which is 0 for a missing file; the
			// FileInputStream constructor then throws FileNotFoundException, which is logged
			// before the INITIALIZE.
			byte[] bytes = new byte[(int)file.length()];
			FileInputStream fis = new FileInputStream(file);
			fis.read(bytes);
			return bytes;
		} catch (FileNotFoundException e) {
                        logger.traceStack(1,ClientInit.class, "", e);			
		} catch (IOException e) {
                        logger.traceStack(1,ClientInit.class, "", e);
		}
		throw new INITIALIZE("Could not read credentials");
	}

}
