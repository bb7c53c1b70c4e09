/*
 * Sets up the CSU security layer when a JacORB ORB starts: the empty pre_init leaves all the work
 * to post_init. post_init resolves its helper objects from the ORB's initial references and
 * registers the SAS ID-token interceptors, plus the authorization interceptors when a system
 * property enables them. It then loads the node credentials PKCS#12 file into the SSL server and
 * client currents. Most failures are logged through TraceErrorLogger and raised as INITIALIZE,
 * which stops ORB startup, while a few are only logged or ignored.
 */
package se.elnolia.security.corba.interceptor;

import com.prismtech.corba.security.SSLClientCurrent;
import com.prismtech.corba.security.SSLServerCurrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jacorb.config.ConfigurationException;
import org.jacorb.config.Configuration;
import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

import se.elnolia.security.corba.KeyStorePluginImpl;
import se.elnolia.security.corba.NodeCredPasswordFetcher;
import se.elnolia.security.corba.ORBInit;
import se.elnolia.security.corba.TraceErrorLogAdapter;
import se.elnolia.security.corba.X509ClientTrustManager;
import se.elnolia.security.corba.X509TrustManager;

/**
 * ORBInitializer that is responsible for initializing the interceptors required
 * for the CSU interceptor functions.
 * 
 */
public class ServerInit extends LocalObject implements ORBInitializer {
    /** 256-bits. */
    private static int SHARED_SECRET_LENGTH = 256 / 8;

    /**
     * Intentionally empty, because every resource used here is only resolvable once the ORB
     * reaches post_init.
     */
    public void pre_init(ORBInitInfo info) {

    }

    /**
     * Read once when the class loads; Boolean.getBoolean is true only if the property's value
     * equals "true", ignoring case, so any other value or an absent property gives false.
     */
    private static boolean debug = Boolean.getBoolean("se.elnolia.security.debug");

    public void post_init(ORBInitInfo info) {
        // The cast assumes the JacORB ORBInitInfo implementation, which is the only way here to
        // reach the ORB and its configuration; any other implementation throws ClassCastException.
        ORBInitInfoImpl i = (ORBInitInfoImpl) info;
        ORB orb = i.getORB();

        // Initialize the tracer
        TraceErrorLogger tracer = new TraceErrorLogger();
        try {
            // If no TraceErrorLogAdapter is registered, the InvalidName is ignored and
            // initialization goes on with the tracer as it is.
            TraceErrorLogger.setImplementation((TraceErrorLogAdapter) info
                    .resolve_initial_references("TraceErrorLogAdapter"));
        } catch (InvalidName e) {
        }

        // Bootstrap revision information
        String revision;
        try {
            // Finds the jar holding this class so its manifest can supply version text; when the
            // class is not loaded from a jar, the steps below throw and the catch falls back to a
            // placeholder.
            URL resource = ServerInit.class.getResource("/se/elnolia/security/corba/interceptor/ServerInit.class");
            String fullyFile = resource.getFile();
            // Strips the URL prefix and the in-jar path:
            // "file:/opt/lib/csu.jar!/se/.../ServerInit.class" gives "/opt/lib/csu.jar"; without
            // "!" indexOf returns -1 and substring throws, which the catch handles.
            String file = fullyFile.substring(5, fullyFile.indexOf("!"));
            JarFile jarFile = new JarFile(file);
            Manifest manifest = jarFile.getManifest();
            Attributes a = manifest.getMainAttributes();

            // A manifest attribute that is absent comes back null and shows as "null" in the
            // joined string; it does not cause the fallback.
            revision = a.getValue(Attributes.Name.SPECIFICATION_VERSION) + " "
                    + a.getValue(Attributes.Name.IMPLEMENTATION_VERSION) + " "
                    + a.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
        } catch (Exception e) {
            tracer.trace(1, getClass(), "Could not get revision information");
            revision = "<rev data missing>";
        }
        tracer.trace(1, getClass(), "CSU " + revision);

        tracer.trace(1, getClass(), "se.elnolia.security.debug=" + debug);

        // Initialize the shared secret
        byte[] sharedSecret = new byte[SHARED_SECRET_LENGTH];
        // One random 32-byte secret per post_init call, handed to both authorization interceptors
        // below so the client and server sides of this ORB hold the same bytes.
        CurrentImpl.getSecureRandom().nextBytes(sharedSecret);

        // Add our interceptors
        try {
            // A DuplicateName aborts startup, but an UnknownEncoding from the constructor is
            // ignored, so the server ID-token interceptor is then simply not registered.
            info.add_server_request_interceptor(new SASIdTokenServerInterceptor(info));
        } catch (DuplicateName e) {
            String msg = "Failed to register SASIdTokenServerInterceptor: " + e;
            tracer.trace(1, getClass(), msg);
            throw new INITIALIZE(msg);
        } catch (UnknownEncoding e) {
        }

        try {
            info.add_client_request_interceptor(new SASIdTokenClientInterceptor(info));
        } catch (DuplicateName e) {
            String msg = "Failed to register SASIdTokenClientInterceptor: " + e;
            tracer.trace(1, getClass(), msg);
            throw new INITIALIZE(msg);
        }

        // Adding Authorization interceptor based on property, default false.
        if (Boolean.getBoolean("se.elnolia.security.authorizationinterceptor")) {
            // Reached only when the authorization property is exactly "true", ignoring case; each
            // registration failure aborts startup like the ID-token ones.
            try {
                info.add_server_request_interceptor(new AuthorizationInterceptor(orb, sharedSecret));
            } catch (DuplicateName e) {
                String msg = "Failed to register AuthorizationInterceptor: " + e;
                tracer.trace(1, getClass(), msg);
                throw new INITIALIZE(msg);
            }

            try {
                info.add_client_request_interceptor(new ClientAuthorizationInterceptor(orb, sharedSecret));
            } catch (DuplicateName e) {
                String msg = "Failed to register ClientAuthorizationInterceptor: " + e;
                tracer.trace(1, getClass(), msg);
                throw new INITIALIZE(msg);
            }
        }

        SSLServerCurrent serverCurrent = null;
        SSLClientCurrent clientCurrent = null;

        // Both currents must resolve, because every later SSL step calls them; if either name is
        // unknown, startup stops here.
        try {
            // Use SSLCurrent for our security operations
            serverCurrent = (SSLServerCurrent) info.resolve_initial_references("SSLServerCurrent");
            clientCurrent = (SSLClientCurrent) info.resolve_initial_references("SSLClientCurrent");
        } catch (InvalidName e) {
            String msg = "Could not find security current: " + e;
            tracer.trace(1, getClass(), msg);
            throw new INITIALIZE(msg);
        }

        // Both currents draw from the same SecureRandom that CurrentImpl provides.
        serverCurrent.setSecureRandom(CurrentImpl.getSecureRandom());
        clientCurrent.setSecureRandom(CurrentImpl.getSecureRandom());

        String hostCredentials = null;
        String nodeCredentials = null;

        Configuration configuration = orb.getConfiguration();
        try {
            // A ConfigurationException is treated as "not configured"; the ORB configuration wins
            // and the system property is only a fallback.
            hostCredentials = configuration.getAttribute("se.elnolia.security.hostCredentials");
        } catch (ConfigurationException e) {}

        if (hostCredentials == null) {
            hostCredentials = System.getProperty("se.elnolia.security.hostCredentials");
        }

        try {
            nodeCredentials = configuration.getAttribute("se.elnolia.security.nodeCredentials");
        } catch (ConfigurationException e) {}

        if (nodeCredentials == null) {
            nodeCredentials = System.getProperty("se.elnolia.security.nodeCredentials");
        }

        // An empty string counts as unset. hostCredentials is only used to log that it was
        // replaced; its value is never used as a path.
        if (nodeCredentials == null || nodeCredentials.equals("")) {
            if (hostCredentials != null) {
                // hostCredentials is no longer used; only inform about the replacement
                tracer.info(getClass(), "The java system property se.elnolia.security.hostCredentials"
                        + " has been replaced by se.elnolia.security.nodeCredentials");
            }
            // Set default nodeCredentials path
            // /c/security/nodecredentials.p12.
            // For test environment nodecredentials are in
            // /home/<user>/c/security/nodecredentials.p12
            String testing = System.getProperty("se.elnolia.security.Testing");
            String osName = System.getProperty("os.name");
            boolean testEnvironment = false;
            // The home-directory path applies only on a non-Windows OS with
            // se.elnolia.security.Testing exactly "ON"; for example, "Linux" with "ON" gives
            // /home/<user.name>/c/security/nodecredentials.p12, and "Windows 10" always gives
            // /c/security/nodecredentials.p12.
            if (osName.toUpperCase().indexOf("WIN") == -1 && testing != null && testing.equals("ON"))
                testEnvironment = true;

            if (testEnvironment) {
                nodeCredentials = "/home/" + System.getProperty("user.name") + "/c/security/nodecredentials.p12";
            } else {
                nodeCredentials = "/c/security/nodecredentials.p12";
            }

            tracer.trace(1, getClass(),
                    "se.elnolia.security.nodeCredentials not set. Using default path /c/security/nodecredentials.p12");
        }

        // The empty default never reaches the SSL layer: either the fetcher's value replaces it or
        // one of the catches below aborts startup.
        String nodeCredentialsPassword = "";
        // Fetch Node Credentials Password
        try {
            NodeCredPasswordFetcher fetcher = (NodeCredPasswordFetcher) info
                    .resolve_initial_references("NodeCredPasswordFetcher");
            try {
                nodeCredentialsPassword = fetcher.getNodeCredPassword();
            } catch (NodeCredPasswordFetcher.NodeCredPasswdNotAccessibleException e) {
                String msg = "The node credentials unique password string couldn't be fetched" + e;
                tracer.trace(1, getClass(), msg);
                throw new INITIALIZE(msg);
            }
        } catch (InvalidName e) {
            String msg = "No NodeCredPasswordFetcher implementation found." + e;
            tracer.trace(1, getClass(), msg);
            throw new INITIALIZE(msg);
        }

        // Custom trust managers and the key store plugin are installed only when ORBInit reports a
        // server. The listed exceptions are only traced, so startup continues without them.
        if (ORBInit.isServer()) {
            try {
                // Install our own trust managers and key store plugin.
                X509ClientTrustManager clientTM = new X509ClientTrustManager(nodeCredentials, nodeCredentialsPassword);
                X509TrustManager tm = new X509TrustManager(nodeCredentials, nodeCredentialsPassword);
                KeyStorePluginImpl keyStorePlugin = new KeyStorePluginImpl();
                // The server side validates with X509TrustManager and the client side with
                // X509ClientTrustManager; both load the same node credentials, and one plugin
                // instance serves both currents.
                serverCurrent.setTrustManagers(new javax.net.ssl.X509TrustManager[] { tm });
                clientCurrent.setTrustManagers(new javax.net.ssl.X509TrustManager[] { clientTM });
                serverCurrent.setKeyStorePlugin(keyStorePlugin);
                clientCurrent.setKeyStorePlugin(keyStorePlugin);
                tracer.trace(1, getClass(), "Custom trust manager set.");
            } catch (BAD_INV_ORDER e) {
                tracer.traceStack(1, ServerInit.class, "", e);
            } catch (NoSuchAlgorithmException e) {
                tracer.traceStack(1, ServerInit.class, "", e);
            } catch (KeyStoreException e) {
                tracer.traceStack(1, ServerInit.class, "", e);
            } catch (NullPointerException e) {
                tracer.traceStack(1, ServerInit.class, "", e);
            }
        }

        try {
            FileInputStream in = null;
            tracer.trace(1, getClass(), nodeCredentials + " - Trying to read file");
            File f = new File(nodeCredentials);

            // The buffer is sized from File.length, which returns 0 for a missing file; in that
            // case the FileInputStream constructor then throws FileNotFoundException.
            byte[] buffer = new byte[(int) f.length()];
            in = new FileInputStream(f);
            in.read(buffer);

            char[] pwd = nodeCredentialsPassword.toCharArray();

            // Tell the SSL layer which keystore to use.
            serverCurrent.setPKCS12Keystore(buffer, pwd, pwd);
            // The same bytes and password go to both currents, and the one password is used both
            // to open the store and to unlock its key.
            clientCurrent.setPKCS12Keystore(buffer, pwd, pwd);

            tracer.trace(1, getClass(), nodeCredentials + " - File and corresponding password seems OK");

            tracer.trace(1, getClass(), nodeCredentials + " - Closing file");
            // The stream is closed only on this success path; every failure path throws INITIALIZE
            // before it.
            in.close();
            in = null;
            tracer.trace(1, getClass(), nodeCredentials + " - File closed");

        } catch (FileNotFoundException e) {
            // A missing credentials file is fatal, since the SSL layer would have no key material.
            String msg = nodeCredentials + " - File NOT found";
            tracer.trace(1, getClass(), msg);
            throw new INITIALIZE(msg);
        } catch (IOException e) {
            String msg = nodeCredentials + " - Error while reading file " + e;
            tracer.trace(1, getClass(), msg);
            throw new INITIALIZE(msg);
        } catch (GeneralSecurityException e) {
            // Raised when the PKCS#12 data or password is rejected, for example a wrong password
            // or a corrupt file.
            String msg = "Failed to initialize SSLCurrent: " + e;
            tracer.trace(1, getClass(), msg);
            throw new INITIALIZE(msg);
        }
        // Reached only after the keystore loaded; skipped trust-manager setup or an ignored
        // UnknownEncoding still ends here.
        tracer.info(getClass(), "CSU Initialized");
    }
}
