/*
 * Builds an SSL trust manager that trusts the certificates found in one directory plus this
 * process's own PKCS#12 certificate chain. The static initializer picks the directory from system
 * properties before any instance exists. The constructor loads every file ending in .trustedCert
 * from that directory into an in-memory JKS keystore, reads the local chain, and wraps a SunX509
 * trust manager built over that keystore. Client checks first compare the peer chain with the
 * local chain: an exact match is checked here for dates and signatures, and any other chain goes
 * to the wrapped manager. Server checks always go to the wrapped manager.
 */
package se.elnolia.security.corba;

import com.sun.net.ssl.internal.ssl.PKCS12KeyStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.omg.CORBA.INITIALIZE;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;

public class X509TrustManager 
	implements javax.net.ssl.X509TrustManager {

	/**
	 * Built from the trusted-certificate keystore; it decides every client chain that differs from
	 * the local chain, and every server chain.
	 */
	private final javax.net.ssl.X509TrustManager standardTrustManager;
	private final KeyStore keystore;
	/**
	 * Every certificate from every alias of the local PKCS#12 file, in the order they were read;
	 * it is used both for the exact-match test and as the source of issuer keys in
	 * validateCertificate.
	 */
	private X509Certificate[] localCertificate;
	/**
	 * prepareKeystore reads this field each time it runs, so assigning a new path before
	 * constructing an instance changes the directory that is scanned.
	 */
	public static String trustedCertsPath;
	private final long GRACE_PERIOD_MILLIS = 3599000; // 59 minutes and 59 seconds
	
        
        private static TraceErrorLogger logger;
        /**
         * Used as the log source in the static methods, which have no this.
         */
        private static final Class thisClass;
	
        //Check if we are running in simulation and set the path to host certs.
        static {
            // The presence of the SIM property decides the path whatever its value; otherwise the
            // per-user path is used only off Windows with Testing set to exactly ON. For example,
            // os.name "Windows 10" becomes "WINDOWS 10", which contains WIN, so the default path
            // is chosen.
            String testing;
            if(System.getProperties().containsKey("SIM")){
                trustedCertsPath = "/host/security/trustedCerts/corba_peers/";
            } else {
                String os_name= System.getProperty("os.name");
                testing = System.getProperty("se.elnolia.security.Testing");
                if(os_name.toUpperCase().indexOf("WIN") == -1 && (testing != null && testing.equals("ON"))){
                    trustedCertsPath = "/home/" + System.getProperty("user.name") + "/c/security/trustedCerts/corba_peers/";
                } else {
                    trustedCertsPath = "/c/security/trustedCerts/corba_peers/";
                }
            }
            logger = new TraceErrorLogger();
            thisClass = X509TrustManager.class;
        }
	
	public X509TrustManager(final String path, final String password) 
		throws NoSuchAlgorithmException, KeyStoreException {

		// prepareLocalCertificate throws the unchecked INITIALIZE when the file is missing or
		// unreadable, so a bad local file fails construction even though only checked algorithm
		// and keystore exceptions are declared.
		keystore = prepareKeystore();
		localCertificate = prepareLocalCertificate(path, password);

		TrustManagerFactory trustManagerFactory = TrustManagerFactory
		        .getInstance("SunX509");
			// prepareKeystore logs its own errors and returns whatever it loaded, so the factory
			// can receive an empty or partly filled keystore.
			trustManagerFactory.init(keystore);

		TrustManager tms[] = trustManagerFactory.getTrustManagers();

		if (tms.length == 0) {
			throw new NoSuchAlgorithmException("SunX509 trust manager not supported");
		}
		// Only the first manager is used, and it is cast without checking its type.
		this.standardTrustManager = (javax.net.ssl.X509TrustManager)tms[0];
	}
		
	public X509Certificate[] getAcceptedIssuers() {
		// The array is cloned, so a caller that changes entries does not alter the array the
		// delegate holds.
		return standardTrustManager.getAcceptedIssuers().clone();
	}
	public void checkClientTrusted(final X509Certificate[] certs, final String authType) 
	throws CertificateException, IllegalArgumentException {

		// Null or empty input is rejected before any comparison, which keeps compareCertificates
		// and the delegate from indexing an empty chain.
		if 
		(authType == null || certs == null 
		|| authType.length() == 0 || certs.length == 0) {
			throw new IllegalArgumentException("Null or zero-length parameters!!");
		}
			
		// A peer that presents exactly the local chain is checked only against that chain and
		// never reaches the delegate, so the own certificate does not need to be in the trusted
		// directory.
		if (this.compareCertificates(certs)) {
			logger.trace(1,this.getClass(),"SSL/TLS peer is using local certificate.");
			if(!validateCertificate(certs, localCertificate)) {
				throw new CertificateException("Invalid certificate when checking locally");
			}
			return;
		}
		
		
                // The delegate's exception is caught so that each subject DN can be logged first;
                // the thrown CertificateException carries a generic message, not the delegate's.
                int errCnt = 0;
                try {
                    standardTrustManager.checkClientTrusted(certs, authType);
                } catch (CertificateException e) {errCnt++;}
                if(errCnt > 0){
                    logger.trace(1,this.getClass(),"Certificate is not trusted:");
                    for(int i=0;i<certs.length;i++){
                        logger.trace(1,this.getClass(), certs[i].getSubjectDN().toString());
                        if(certs[i].hasUnsupportedCriticalExtension()){
                            logger.trace(1,this.getClass(), "hasUnsupportedCriticalExtension");
                        }
                    }
                }

                if(errCnt > 0){
			throw new CertificateException("Invalid certificate when checking by standard trust manager");
		}
	}
	
	/**
	 * Boolean form of checkClientTrusted without argument checks: certs must be non-null and
	 * non-empty. The auth type is taken from the first certificate's key algorithm, for example
	 * "RSA" for an RSA key.
	 */
	public boolean isClientTrusted(final X509Certificate[] certs) {
		
		if (this.compareCertificates(certs)) {
			logger.trace(1,this.getClass(),"SSL/TLS peer is using local certificate.");
			return validateCertificate(certs, localCertificate);
		}
		

		boolean trusted = true;
		try {
			standardTrustManager.checkClientTrusted(certs, certs[0].getPublicKey().getAlgorithm());
		} catch (CertificateException e) {trusted = false;}
		if (!trusted) {
                    logger.trace(1,this.getClass(),"Certificate is not trusted:");
                    for(int i=0;i<certs.length;i++){
                        logger.trace(1,this.getClass(), certs[i].getSubjectDN().toString());
                        if(certs[i].hasUnsupportedCriticalExtension()){
                            logger.trace(1,this.getClass(), "hasUnsupportedCriticalExtension");
                        }
                    }

                }

		return trusted;
	}

	/**
	 * Both catch blocks rethrow the same exception, so the result equals a direct call on the
	 * delegate.
	 */
	public void checkServerTrusted(final X509Certificate[] certs, final String authType)
	throws IllegalArgumentException, CertificateException {

		try {
			standardTrustManager.checkServerTrusted(certs, authType);
		} catch (CertificateException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw e;
		}
		
	}
	
	public boolean isServerTrusted(final X509Certificate[] certs) {

		return false;
	}

        /**
         * Order matters: the same certificates in reverse order do not match. Each position is
         * compared with equals, which for certificates compares their encoded forms.
         */
        private boolean compareCertificates(X509Certificate[] certs) {
            if (certs.length != localCertificate.length)
                return false;
            for (int i = 0; i < certs.length; i++) {
                if (!certs[i].equals(localCertificate[i]))
                    return false;
            }
            return true;
        }

        /**
         * Each certificate is verified with the public key of the next entry in the local chain,
         * and the last one with its own key. For a chain of 3: cert 0 is checked with local[1],
         * cert 1 with local[2], and cert 2 with local[2]. The first checked exception is logged
         * and turns into false; runtime exceptions pass through.
         */
        private boolean validateCertificate(X509Certificate[] certs, X509Certificate[] localCertificate) {

            if(localCertificate.length != certs.length){
                return false;
            }

            try{
                long currentTime = System.currentTimeMillis();
                for(int i = 0; i < certs.length; i++){
                    if(currentTime > GRACE_PERIOD_MILLIS){
                        certs[i].checkValidity(); //check dates
                    }
                    certs[i].verify(localCertificate[(i + 1 < certs.length ? i+1 : certs.length - 1)].getPublicKey()); //general purpose verification, nothing unique for p12s or similar.
                }
                
            } catch(CertificateExpiredException e){
                logger.traceStack(1,this.getClass(), "", e);
                return false;
            } catch(CertificateNotYetValidException e){
                logger.traceStack(1,this.getClass(), "", e);
                return false;
            } catch(InvalidKeyException e){
                logger.traceStack(1,this.getClass(), "", e);
                return false;
            } catch(CertificateException e){
                logger.traceStack(1,this.getClass(), "", e);
                return false;
            } catch(NoSuchAlgorithmException e){
                logger.traceStack(1,this.getClass(), "", e);
                return false;
            } catch(NoSuchProviderException e){
                logger.traceStack(1,this.getClass(), "", e);
                return false;
            } catch(SignatureException e){
                logger.traceStack(1,this.getClass(), "", e);
                return false;
            }
            return true;
        }

	/**
	 * All trusted CORBA peers should export their certificates as PEM files in this directory
	 * The certs will be loaded into the internal TrustStore
	 */
	private static KeyStore prepareKeystore() {
		// The method returns null only if the JKS type cannot be created; after that point it
		// returns the keystore even if a later step fails.
		KeyStore ks = null;
                TraceErrorLogger logger = new TraceErrorLogger();
		try {
			ks = KeyStore.getInstance("JKS");
			// load(null, null) initializes an empty keystore; setCertificateEntry fails on one
			// that was never loaded.
			ks.load(null, null);
			
			File directory = new File(trustedCertsPath);
			
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".trustedCert");
				}
			};

			// listFiles gives null when the path is missing, is not a directory, or cannot be
			// read, and then the empty keystore is returned.
			File[] files = directory.listFiles(filter);
			if (files == null) {
				logger.trace(1,thisClass,"No trusted certificates found in " + trustedCertsPath);
				return ks;
			}
			
			for (int i=0; i<files.length; i++) {
				// importCertificate handles its own failures, so a bad file only skips that file's
				// certificates.
				importCertificate(files[i].getAbsolutePath(), ks);
			}
			// size counts entries, not files; one file can add several entries.
			logger.trace(1,thisClass,"Imported " + ks.size() + " trusted certificates from "  + trustedCertsPath);
		}
		catch (KeyStoreException e) {
			logger.traceStack(1,thisClass, "", e);
		}
		catch (NoSuchAlgorithmException e) {
			logger.traceStack(1,thisClass, "", e);
		}
		catch (CertificateException e) {
			logger.traceStack(1,thisClass, "", e);
		}
		catch (IOException e) {
			logger.traceStack(1,thisClass, "", e);
		}
		return ks;
	}
	
	/**
	 * The whole file is read into memory and parsed into certificates until no bytes remain, so a
	 * file with concatenated certificates adds one entry for each. Aliases are the absolute path
	 * followed by a counter, for example "/dir/a.trustedCert0" and "/dir/a.trustedCert1", so
	 * importing the same path again overwrites those entries. Failures are logged at info level
	 * and end with the "Could not import" line; a KeyStoreException logs only that line.
	 */
	public static void importCertificate(String path, KeyStore ks) {
		try {
			
			FileInputStream fis = new FileInputStream(path);
			DataInputStream dis = new DataInputStream(fis);
			Certificate cert = null;
			
			//Generate one or more certificates from file...
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			int count = 0;
			byte[] bytes = new byte[dis.available()];
			dis.readFully(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			
			// If trailing bytes are not a certificate, the CertificateException stops the loop,
			// and the entries already added stay in the keystore.
			while (bais.available()>0) {

				cert = certFactory.generateCertificate(bais);
					ks.setCertificateEntry(path + count, cert);
					count++;
					logger.trace(1,thisClass,"Imported certificate from " + path);
			}
			return;
		}
		catch (FileNotFoundException e) {
			logger.info(thisClass, "Could not find certificate file:"+e.getMessage());
		}
		catch (CertificateException e) {
			logger.info(thisClass, "Got CertificateException:"+e.getMessage());
		}
		catch (IOException e) {
			logger.info(thisClass, "Got IOException: "+e.getMessage());
		}
		catch (KeyStoreException e) {
		}
		logger.info(thisClass,"Could not import certificate: "+path);
	}

	/**
	 * Loads the PKCS#12 file through the provider's engine methods and concatenates the
	 * certificate chains of all aliases in enumeration order. A missing file gives an INITIALIZE
	 * naming the path; any other load failure is logged and then gives the "broken" INITIALIZE.
	 */
	private X509Certificate[] prepareLocalCertificate(String path, String password)
	{
          PKCS12KeyStore p12KeyStore = new PKCS12KeyStore();
          File certf = new File(path);
          ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
          InputStream certFile = null;
          try
          {
            certFile = new FileInputStream(certf);
            p12KeyStore.engineLoad(certFile, password.toCharArray());
            Enumeration aliases = p12KeyStore.engineAliases();
            while(aliases.hasMoreElements())
            {
              Certificate[] certs = p12KeyStore.engineGetCertificateChain((String)aliases.nextElement());
              for (int i = 0; i < certs.length; i++) {
                certChain.add((X509Certificate)certs[i]);
              }
              // The file is closed after the first alias is processed; the keystore is already in
              // memory, so the later aliases still resolve, and the null check skips the close for
              // them.
              if (certFile != null) {
                logger.trace(1,this.getClass(), path + " - Closing file");
                certFile.close();
                certFile = null;
                logger.trace(1,this.getClass(), path + " - File closed");
              }
            }
	    //Convert List to array
	    X509Certificate[] tempArray = new X509Certificate[certChain.size()];
            for(int i = 0; i < certChain.size(); i++){
                tempArray[i] = certChain.get(i);
            }		
            return tempArray;
          }
          catch (FileNotFoundException e)
          {
		throw new INITIALIZE("The local p12 certificate file could not be found at: " + certf);
          }
          catch (NoSuchAlgorithmException e)
          {
            logger.traceStack(1,thisClass, "", e);
          }
          catch (CertificateException e)
          {
            logger.traceStack(1,thisClass, "", e);
          }
          catch (IOException e)
          {
            logger.traceStack(1,thisClass, "", e);
          }
          throw new INITIALIZE("The local p12 certificate file: " + certf + " is broken. ");
	}
        
}
