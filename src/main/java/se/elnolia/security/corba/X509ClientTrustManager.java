/*
 * Builds an X.509 trust manager for TLS peers that combines a standard SunX509 manager with a
 * locally held certificate chain. At construction it fills an in-memory JKS store from every
 * ".trustedCert" file in a directory chosen by system properties, and loads the local chain from a
 * PKCS#12 file. A client chain identical to the local chain is checked only by date and signature
 * against itself; any other client chain goes to the standard manager. A server chain that
 * contains any local certificate is verified only up to the last such certificate; otherwise the
 * standard manager decides. The boolean isClientTrusted/isServerTrusted variants log and return
 * false where the check methods throw.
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

public class X509ClientTrustManager implements javax.net.ssl.X509TrustManager {

	/**
	 * Built from the trusted-certificate keystore; it decides every chain that does not involve
	 * the local certificates.
	 */
	private final javax.net.ssl.X509TrustManager standardTrustManager;

	private final KeyStore keystore;

	/**
	 * Set once by prepareAcceptedIssuers: the standard manager's issuers first, then the local
	 * chain.
	 */
	private X509Certificate[] acceptedIssuers;

	/**
	 * Serves two roles: the exact chain a client may present to skip the standard manager, and the
	 * set of certificates that can anchor a server chain.
	 */
	private X509Certificate[] localCertificate;

	/**
	 * prepareKeystore reads this each time an instance is built, so assigning it before
	 * construction changes which directory is scanned.
	 */
	public static String trustedCertsPath;

	// Validity checks are skipped while the system clock is still within this
	// time from the epoch, i.e. while it appears not to have been set.
	private final long GRACE_PERIOD_MILLIS = (60 * 60 * 1000) - 1000;

	private static TraceErrorLogger logger;

	private static final Class thisClass;

	static {
		String testing = System.getProperty("se.elnolia.security.Testing");
		// Precedence: the javasim property's value wins, then SIM, then the Testing switch, then
		// the default path.
		if (System.getProperty("se.elnolia.cello.support.corba.javasim") != null) {
			trustedCertsPath = System
					.getProperty("se.elnolia.cello.support.corba.javasim");
		} else {
			if (System.getProperty("SIM") != null) {
				trustedCertsPath = "/host/security/trustedCerts/corba_peers/";
			} else {
				// For example, user "ops" on Linux with Testing=ON gives
				// /home/ops/c/security/trustedCerts/corba_peers/, while Windows with Testing=ON
				// falls through to /c/security/trustedCerts/corba_peers/.
				if ((System.getProperty("os.name").toUpperCase()
						.indexOf("WIN") == -1)
						&& (testing != null && testing.equals("ON"))) {
					trustedCertsPath = "/home/"
							+ System.getProperty("user.name")
							+ "/c/security/trustedCerts/corba_peers/";
				} else {
					trustedCertsPath = "/c/security/trustedCerts/corba_peers/";
				}
			}
		}

		logger = new TraceErrorLogger();
		thisClass = X509TrustManager.class;
	}

	public X509ClientTrustManager(String certificateFilePath,
			String passwordString) throws NoSuchAlgorithmException,
			KeyStoreException {
		// The keystore and the local chain must both exist before the factory is built and before
		// prepareAcceptedIssuers runs.
		keystore = prepareKeystore();
		localCertificate = prepareLocalCertificate(certificateFilePath,
				passwordString);
		TrustManagerFactory trustmanagerfactory = TrustManagerFactory
				.getInstance("SunX509");
		trustmanagerfactory.init(keystore);
		TrustManager trustManagers[] = trustmanagerfactory.getTrustManagers();
		if (trustManagers.length == 0)
			throw new NoSuchAlgorithmException(
					"SunX509 trust manager not supported");

		standardTrustManager = (javax.net.ssl.X509TrustManager) trustManagers[0];
		// Must follow the assignment of standardTrustManager, whose issuers are read first.
		prepareAcceptedIssuers(localCertificate);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A shallow copy, so callers cannot reorder or replace entries in the shared array.
		return acceptedIssuers.clone();
	}

	public boolean isClientTrusted(X509Certificate peerCertificate[]) {
		// An exact local-chain match never reaches the standard manager.
		if (compareCertificates(peerCertificate)) {
			logger.trace(1, getClass(),
					"SSL/TLS peer is using local certificate.");
			return validateCertificate(peerCertificate, localCertificate);
		}
		boolean result = true;
		try {
			// The first certificate's key algorithm, such as "RSA", stands in for the authType
			// argument that this older boolean API does not receive.
			standardTrustManager.checkClientTrusted(peerCertificate,
					peerCertificate[0].getPublicKey().getAlgorithm());
		} catch (CertificateException ce) {
			result = false;
		}
		if (!result) {
			logger.trace(1, getClass(), "Certificate is not trusted:");
			for (int a = 0; a < peerCertificate.length; a++) {

				logger.trace(1, getClass(), peerCertificate[a].getSubjectDN()
						.toString());

				if (peerCertificate[a].hasUnsupportedCriticalExtension()) {
					logger.trace(1, getClass(), "hasUnsupportedCriticalExtension");
				}
			}
		}
		return result;
	}

	@Override
	public void checkClientTrusted(X509Certificate peerCertificate[],
			String authType) throws CertificateException,
			IllegalArgumentException {
		// Checked first because compareCertificates would fail on a null array.
		if ((authType == null) || (peerCertificate == null)
				|| (authType.length() == 0) || (peerCertificate.length == 0)) {
			throw new IllegalArgumentException("Null or zero-length parameters!!");
		}
		if (compareCertificates(peerCertificate)) {
			logger.trace(1, getClass(),
					"SSL/TLS peer is using local certificate.");
			if (!validateCertificate(peerCertificate, localCertificate)) {
				throw new CertificateException(
						"Invalid certificate when checking locally");
			}
			return;
		}

		boolean result = true;
		try {
			// The failure is only recorded here so that every certificate in the chain can be
			// logged before the exception at the end is thrown.
			standardTrustManager.checkClientTrusted(peerCertificate, authType);
		} catch (CertificateException ce) {
			result = false;
		}
		if (!result) {
			logger.trace(1, getClass(), "Certificate is not trusted:");
			for (int a = 0; a < peerCertificate.length; a++) {
				logger.trace(1, getClass(), peerCertificate[a].getSubjectDN()
						.toString());

				if (peerCertificate[a].hasUnsupportedCriticalExtension()) {
					logger.trace(1, getClass(), "hasUnsupportedCriticalExtension");
				}
			}
		}

		if (!result) {
			throw new CertificateException(
					"Invalid certificate when checking by standard trust manager");
		}

		return;
	}

	public boolean isServerTrusted(X509Certificate peerCertificate[]) {
		try {
			// check if we trust any of the certificates in the peer's chain.
			// if we do, the chain up to that certificate must be valid:
			int onetrusted = theOneTrusted(peerCertificate, localCertificate);
			// For example, if local certificates appear at peer indexes 1 and 2, onetrusted is 2,
			// and certificates 0 to 2 are date-checked and signature-checked.
			if (onetrusted > -1) {
				verifyChainUpTo(peerCertificate, onetrusted);
			} else {
				// no local certificate in the chain; rely on the trusted certificates
				standardTrustManager.checkServerTrusted(peerCertificate,
						peerCertificate[0].getPublicKey().getAlgorithm());
			}
			return true;
		} catch (Exception e) {
			// Any failure, including a CertificateException or a runtime exception from the chain,
			// becomes false.
			logger.traceStack(1, getClass(), "", e);
		}
		return false;
	}
	
	public void checkServerTrusted(X509Certificate peerCertificate[],
			String authType) throws IllegalArgumentException,
			CertificateException {
		if ((authType == null) || (peerCertificate == null)
				|| (authType.length() == 0) || (peerCertificate.length == 0)) {
			throw new IllegalArgumentException("Null or zero-length parameters!!");
		}

		try {
			// check if we trust any of the certificates in the peer's chain.
			int onetrusted = theOneTrusted(peerCertificate, localCertificate);
			if (onetrusted > -1) {
				verifyChainUpTo(peerCertificate, onetrusted);
			} else {
				// no local certificate in the chain; rely on the trusted certificates
				standardTrustManager.checkServerTrusted(peerCertificate, authType);
			}
			return;
		} catch (NoSuchAlgorithmException nse) {
			throw new CertificateException(
					"Certificate could not be verified; no such algorithm");
		} catch (InvalidKeyException ike) {
			throw new CertificateException(
					"Certificate could not be verified; invalid key");
		} catch (NoSuchProviderException nspe) {
			throw new CertificateException(
					"Certificate could not be verified; no such provider");
		} catch (SignatureException se) {
			throw new CertificateException(
					"Certificate could not be verified; invalid signature");
		}

	}

	/**
	 * This method is just a lightweight method to compare two chains of
	 * certificates. Used by checkClientTrusted to avoid a call to
	 * standardTrustManager.
	 * 
	 * @param peerCertificateChain
	 *            the peer's certificate chain
	 * @return true only if the chains are identical
	 */
	private boolean compareCertificates(X509Certificate peerCertificateChain[]) {
		if (peerCertificateChain.length != localCertificate.length) {
			return false;
		}

		for (int a = 0; a < peerCertificateChain.length; a++) {
			// Certificate.equals compares encoded forms, so both chains must match byte for byte
			// in the same order.
			if (!peerCertificateChain[a].equals(localCertificate[a])) {
				return false;
			}
		}

		return true;
	}

	private void verifyChainUpTo(X509Certificate chain[], int trusted)
			throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// With GRACE_PERIOD_MILLIS at 3,599,000 ms, a clock reading ten minutes after the epoch
		// (600,000 ms) skips the date checks, but signatures are still verified.
		boolean checkTime = System.currentTimeMillis() > GRACE_PERIOD_MILLIS;
		for (int i = 0; i <= trusted; i++) {
			if (checkTime)
				chain[i].checkValidity();
			// Each certificate is verified with the next one's key; the last certificate of the
			// chain is verified with its own key. For a three-certificate chain with trusted=2: 0
			// by 1, 1 by 2, 2 by itself.
			chain[i].verify(chain[i + 1 < chain.length ? i + 1
					: chain.length - 1].getPublicKey());
		}
	}

	private int theOneTrusted(X509Certificate peerCert[],
			X509Certificate trustedCertificates[]) {
		// Scanning from the end returns the highest matching index, so verification covers the
		// longest trusted prefix; -1 means no match.
		for (int i = peerCert.length - 1; i >= 0; i--) {
			for (int j = trustedCertificates.length - 1; j >= 0; j--) {
				if (peerCert[i].equals(trustedCertificates[j]))
					return i;
			}
		}
		return -1;
	}

	private boolean validateCertificate(X509Certificate peerCertificate[],
			X509Certificate trustedChain[]) {
		// Callers reach this only after compareCertificates has matched the chains, so the length
		// test normally passes.
		if (trustedChain.length != peerCertificate.length) {
			return false;
		}
		try {
			long now = System.currentTimeMillis();
			for (int a = 0; a < peerCertificate.length; a++) {
				if (now > GRACE_PERIOD_MILLIS)
					peerCertificate[a].checkValidity();
				// Same pairing as verifyChainUpTo, but keys come from the trusted chain and every
				// position is checked.
				peerCertificate[a].verify(trustedChain[a + 1 < peerCertificate.length ? a + 1
						: peerCertificate.length - 1].getPublicKey());
			}
			return true;
		} catch (CertificateExpiredException cee) {
			logger.traceStack(1, getClass(), "", cee);
		} catch (CertificateNotYetValidException cnyve) {
			logger.traceStack(1, getClass(), "", cnyve);
		} catch (InvalidKeyException ike) {
			logger.traceStack(1, getClass(), "", ike);
		} catch (CertificateException ce) {
			logger.traceStack(1, getClass(), "", ce);
		} catch (NoSuchAlgorithmException nse) {
			logger.traceStack(1, getClass(), "", nse);
		} catch (NoSuchProviderException nspe) {
			logger.traceStack(1, getClass(), "", nspe);
		} catch (SignatureException se) {
			logger.traceStack(1, getClass(), "", se);
		}
		return false;
	}

	private static KeyStore prepareKeystore() {
		KeyStore keystore = null;
		TraceErrorLogger logger = new TraceErrorLogger();
		try {
			// A KeyStore must be loaded before use; loading from a null stream creates an empty
			// store.
			keystore = KeyStore.getInstance("JKS");
			keystore.load(null, null);
			FilenameFilter filenamefilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".trustedCert");
				}

			};
			File trustedcertsfiles[] = (new File(trustedCertsPath))
					.listFiles(filenamefilter);
			// listFiles returns null when the path is missing or not a directory; the empty store
			// is returned, so the standard manager then has no certificates of its own to anchor
			// chains.
			if (trustedcertsfiles == null) {
				logger.trace(1, thisClass,
						"No trusted certificates found in " + trustedCertsPath);
				return keystore;
			}

			// A file that fails to import is logged inside importCertificate and skipped; the
			// remaining files are still processed.
			for (int a = 0; a < trustedcertsfiles.length; a++) {
				importCertificate(
						trustedcertsfiles[a].getAbsolutePath(), keystore);

			}

			logger.trace(1, thisClass,
					"Imported " + keystore.size()
							+ " trusted certificates from "
							+ trustedCertsPath);
		} catch (KeyStoreException kse) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", kse);
		} catch (NoSuchAlgorithmException nsae) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", nsae);
		} catch (CertificateException ce) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", ce);
		} catch (IOException ioe) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", ioe);
		}
		return keystore;
	}

	public static void importCertificate(String filename,
			KeyStore keystore) {
		try {
			FileInputStream in = new FileInputStream(filename);
			DataInputStream dis = new DataInputStream(in);
			CertificateFactory certificatefactory = CertificateFactory
					.getInstance("X.509");
			// For a FileInputStream, available() here reports the bytes left in the file, so the
			// whole file is read in one array.
			byte certificates[] = new byte[dis.available()];
			dis.readFully(certificates);
			ByteArrayInputStream bis = new ByteArrayInputStream(certificates);
			int a = 0;
			// A file may hold several concatenated certificates; each is parsed in turn until the
			// bytes run out.
			while (bis.available() > 0) {
				Certificate certificate = certificatefactory
						.generateCertificate(bis);
				// Only self-signed certificates pass; the first that fails stops this file, but
				// certificates already added stay in the store.
				certificate.verify(certificate.getPublicKey());
				// The alias is the file path plus a counter, e.g. ".../peer.trustedCert0" then
				// ".../peer.trustedCert1".
				keystore.setCertificateEntry(filename + a, certificate);
				a++;
				logger.trace(1, thisClass,
						"Imported certificate from " + filename);
			}
			return;
		} catch (FileNotFoundException fnfe) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", fnfe);
		} catch (CertificateException ce) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", ce);
		} catch (IOException ioe) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", ioe);
		} catch (KeyStoreException kse) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", kse);
		} catch (InvalidKeyException ike) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", ike);
		} catch (NoSuchAlgorithmException nsae) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", nsae);
		} catch (NoSuchProviderException nspe) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", nspe);
		} catch (SignatureException se) {
			logger.traceStack(
					1,
					X509ClientTrustManager.class, "", se);
		}
		
		// Reached only after one of the exceptions above; a successful import returns earlier.
		logger.info(X509ClientTrustManager.class, "Could not import certificate: "+filename);
	}

	private void prepareAcceptedIssuers(X509Certificate localChain[]) {
		X509Certificate standardIssuers[] = standardTrustManager.getAcceptedIssuers();
		// For example, 3 standard issuers and a 2-certificate local chain give 5 slots, with local
		// certificates at indexes 3 and 4.
		acceptedIssuers = new X509Certificate[localChain.length
				+ standardIssuers.length];
		int nextFreeSlot = 0;
		for (int a = 0; a < standardIssuers.length; a++) {
			acceptedIssuers[nextFreeSlot++] = standardIssuers[a];
		}

		for (int a = 0; a < localChain.length; a++) {
			acceptedIssuers[nextFreeSlot++] = localChain[a];
		}
	}

	private X509Certificate[] prepareLocalCertificate(
			String certificateFilePath,
			String passwordString) {
		PKCS12KeyStore p12keystore = new PKCS12KeyStore();
		File localcertificatefile = new File(certificateFilePath);
		ArrayList certificateCollection = new ArrayList();
		InputStream in = null;
		try {
			in = new FileInputStream(localcertificatefile);
			// A wrong password surfaces as an IOException and ends in the "broken" INITIALIZE
			// below.
			p12keystore.engineLoad(in, passwordString.toCharArray());
			for (Enumeration aliases = p12keystore.engineAliases(); aliases
					.hasMoreElements();) {
				Certificate certificateChain[] = p12keystore
						.engineGetCertificateChain((String) aliases
								.nextElement());
				for (int a = 0; a < certificateChain.length; a++) {
					certificateCollection.add(certificateChain[a]);
				}
				// The store is fully loaded by engineLoad, so the stream is closed after the first
				// alias; in is set to null so later aliases skip this.
				if (in != null) {
					logger.trace(1, getClass(),
							certificateFilePath + " - Closing file");
					in.close();
					in = null;
					logger.trace(1, getClass(),
							certificateFilePath + " - File closed");
				}
			}

			// Certificates from all aliases are appended in enumeration order into a single chain.
			X509Certificate localChain[] = new X509Certificate[certificateCollection
					.size()];
			for (int a = 0; a < certificateCollection.size(); a++) {
				localChain[a] = (X509Certificate) certificateCollection
						.get(a);
			}

			return localChain;
		} catch (FileNotFoundException fne) {
			logger.traceStack(1, getClass(), "", fne);
			// A missing file is reported with its location; every other caught failure falls
			// through to the generic INITIALIZE below.
			throw new INITIALIZE(
					"The local p12 certificate file could not be found at: "
							+ localcertificatefile);
		} catch (NoSuchAlgorithmException nsae) {
			logger.traceStack(1, getClass(), "", nsae);
		} catch (CertificateException ce) {
			logger.traceStack(1, getClass(), "", ce);
		} catch (IOException ioe) {
			logger.traceStack(1, getClass(), "", ioe);
		}
		throw new INITIALIZE("The local p12 certificate file: "
				+ localcertificatefile + " is broken. ");
	}
}
