/*
 * Exercises the SAS identity token interceptors and the authorization interceptor on proxy request
 * infos instead of live calls. The contexts map stands for the wire. A client interceptor's
 * add_request_service_context stores into it, and a server interceptor's
 * get_request_service_context reads from it, so one test can send and then receive. Interceptors
 * are built from an ORBInitInfoImpl around a real JacORB ORB.
 */
package se.elnolia.security.corba.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;

import com.prismtech.corba.security.SSLClientCurrent;
import com.prismtech.corba.security.SSLServerCurrent;

import se.elnolia.security.corba.TestCredentials;

/**
 * The SAS identity token and authorization interceptors on requests made up
 * of service contexts, as JacORB hands them in.
 */
class InterceptorTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with an
     * empty map and a new ORB.
     */
    private final Map<Integer, ServiceContext> contexts = new HashMap<Integer, ServiceContext>();

    private final ORBInitInfoImpl info = new ORBInitInfoImpl((org.jacorb.orb.ORB) ORB.init(new String[0], jacorb()));

    private static Properties jacorb() {
        Properties props = new Properties();
        // Selects JacORB explicitly, because the client interceptor casts the init info to
        // JacORB's ORBInitInfoImpl.
        props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
        return props;
    }

    /** A request carrying the service contexts in the map; others are BAD_PARAM, as in JacORB. */
    private <T> T request(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            if (method.getName().equals("add_request_service_context")) {
                ServiceContext context = (ServiceContext) args[0];
                // Keyed by context id, so a second context with the same id replaces the first.
                return contexts.put(context.context_id, context);
            }
            // The int id arrives boxed as an Integer, which matches the map's keys.
            if (method.getName().equals("get_request_service_context") && contexts.containsKey(args[0])) {
                return contexts.get(args[0]);
            }
            // Any other method that an interceptor calls fails with BAD_PARAM naming that method.
            throw new BAD_PARAM(method.getName());
        }));
    }

    @Test
    void callerIdentityIsPropagatedAndCleared() throws Exception {
        SASIdTokenServerInterceptor server = new SASIdTokenServerInterceptor(info);
        // Set so that the client interceptor sends this caller. It is cleared before receiving, so
        // the identity seen afterwards can only come from decoding the context.
        CurrentImpl.setCallerIdentity("CN=caller,O=Elnolia");
        new SASIdTokenClientInterceptor(info).send_request(request(ClientRequestInfo.class));
        CurrentImpl.setCallerIdentity(null);

        server.receive_request_service_contexts(request(ServerRequestInfo.class));
        assertEquals("CN=caller,O=Elnolia", CurrentImpl.getCallerIdentity());
        server.send_reply(request(ServerRequestInfo.class));
        // send_reply clears the identity so it doesn't carry over to the thread's next request.
        assertNull(CurrentImpl.getCallerIdentity());
    }

    @Test
    void applicationServerActsForTheDisplayedUser() throws Exception {
        KeyStore handed = KeyStore.getInstance("PKCS12");
        // Registered by hand in place of SSLInitializer. The client current is overridden to load
        // the PKCS#12 bytes that ClientInit hands it into handed, using the store password.
        info.register_initial_reference("SSLServerCurrent", new SSLServerCurrent());
        info.register_initial_reference("SSLClientCurrent", new SSLClientCurrent() {
            public void setPKCS12Keystore(byte[] p12, char[] keyPassword, char[] storePassword) throws java.io.IOException,
                    java.security.GeneralSecurityException {
                handed.load(new ByteArrayInputStream(p12), storePassword);
            }
        });
        System.setProperty("se.elnolia.security.ssu.authenticationenabled", "true");
        System.setProperty("se.elnolia.security.ssu.credentials", TestCredentials.file("users.p12"));
        System.setProperty("se.elnolia.security.ssu.password", "secmgmt");
        // users.p12 holds the node entry, then the user entry; onapplicationserver with
        // display_name set to user selects the user entry.
        System.setProperty("se.elnolia.security.onapplicationserver", "true");
        System.setProperty("se.elnolia.security.display_name", "user");
        try {
            new ClientInit().post_init(info);
            new SASIdTokenClientInterceptor(info).send_request(request(ClientRequestInfo.class));
        } finally {
            // Removes every se.elnolia.security. property, even on failure, so no sign-on setting
            // reaches other tests.
            System.getProperties().keySet().removeIf(name -> name.toString().startsWith("se.elnolia.security."));
        }
        RSAPublicKey certified = (RSAPublicKey) handed.getCertificate("usercreds").getPublicKey();
        RSAPrivateKey key = (RSAPrivateKey) handed.getKey("usercreds", "secmgmt".toCharArray());
        // Equal RSA moduli show that the private key under usercreds belongs to the certified
        // public key.
        assertTrue(certified.getModulus().equals(key.getModulus()), "the private key is not the certified one");
        new SASIdTokenServerInterceptor(info).receive_request_service_contexts(request(ServerRequestInfo.class));
        // The token that the client put in contexts decodes to the displayed user, not to the
        // node.
        assertEquals("CN=user,O=Elnolia", CurrentImpl.getCallerIdentity());
    }

    @Test
    void requestWithoutSASContextHasNoCallerIdentity() throws Exception {
        CurrentImpl.setCallerIdentity("CN=earlier,O=Elnolia");
        // A request without a SAS context clears an identity left on the thread from earlier.
        new SASIdTokenServerInterceptor(info).receive_request_service_contexts(request(ServerRequestInfo.class));
        assertNull(CurrentImpl.getCallerIdentity());
    }

    @Test
    void undecodableSASContextIsRefused() throws Exception {
        SASIdTokenServerInterceptor server = new SASIdTokenServerInterceptor(info);
        // Three bytes that don't decode as a SAS context must be refused, not ignored.
        contexts.put(SecurityAttributeService.value, new ServiceContext(SecurityAttributeService.value, new byte[] { 1, 2, 3 }));
        assertThrows(NO_PERMISSION.class, () -> server.receive_request_service_contexts(request(ServerRequestInfo.class)));
    }

    @Test
    void localCallWithWrongSharedSecretIsRefused() {
        AuthorizationInterceptor authorization = new AuthorizationInterceptor(info.getORB(), new byte[] { 1, 2, 3 });
        // The sent secret differs from the interceptor's only in its last byte.
        contexts.put(1000, new ServiceContext(1000, new byte[] { 1, 2, 4 }));
        assertThrows(NO_PERMISSION.class, () -> authorization.receive_request_service_contexts(request(ServerRequestInfo.class)));
    }
}
