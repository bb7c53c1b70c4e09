/*
 * Runs a JacORB server that answers "ping" through dynamic skeletons, and holds the two helpers
 * that the client example also uses. main builds the ORB with Init and ServerInit as initializers,
 * and the SSL initializer is always added by properties. It then activates the root POA, publishes
 * the servant's IOR to a file, calls itself once through the dynamic invocation interface and
 * blocks serving. Init puts a password fetcher and a console trace adapter in place as named
 * initial references during ORB initialization. Ping reads the caller identity that the
 * interceptors left on the serving thread.
 */
package se.elnolia.security.corba.example;

import com.prismtech.corba.security.SSLInitializer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import se.elnolia.security.corba.NodeCredPasswordFetcher;
import se.elnolia.security.corba.TraceErrorLogAdapter;
import se.elnolia.security.corba.interceptor.CurrentImpl;
import se.elnolia.security.corba.interceptor.ServerInit;
import se.elnolia.security.corba.socket.CSUSocketFactory;

/**
 * Example node server: <code>Server &lt;ior-file&gt;</code>. Does the node
 * platform's part, serves "ping", writes its IOR to the file, calls itself
 * once and serves until killed.
 */
public class Server {

    public static void main(String[] args) throws Exception {
        // ORB.init instantiates each initializer class named in the properties, so Init and
        // ServerInit run here before any request can arrive.
        ORB orb = ORB.init(args, properties(Init.class, ServerInit.class));
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // A POA manager starts in the holding state, so requests would be queued and the self-call
        // below would never be answered without this activation.
        poa.the_POAManager().activate();
        // The root POA allows implicit activation, so this both activates the Ping servant and
        // returns its reference.
        org.omg.CORBA.Object ping = poa.servant_to_reference(new Ping());
        // The IOR is written with the platform charset, and Client reads it back and trims it
        // before string_to_object.
        Files.write(Paths.get(args[0]), orb.object_to_string(ping).getBytes());
        // The self-call goes through the full client and server interceptor chains, so the printed
        // answer shows what identity, if any, reached the servant.
        System.out.println(ping(orb, ping));
        // Blocks the main thread until the ORB is shut down.
        orb.run();
    }

    /** ORB properties of JacORB with the SSL layer, the socket factory and the given initializers. */
    static Properties properties(Class... initializers) {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
        props.setProperty("jacorb.net.socket_factory", CSUSocketFactory.class.getName());
        // With this flag set to "true", an exception thrown by any initializer, such as the
        // INITIALIZE raised in Init.pre_init, is meant to make ORB.init fail rather than continue.
        props.setProperty("jacorb.orb_initializer.fail_on_error", "true");
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + SSLInitializer.class.getName(), "");
        for (Class initializer : initializers) {
            // Only the key matters, with the class name as its suffix, so properties(Init.class,
            // ServerInit.class) yields three ORBInitializerClass keys counting the SSL one;
            // passing the same class twice sets the same key once.
            props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + initializer.getName(), "");
        }
        return props;
    }

    /** Calls ping on the target and returns its answer. */
    static String ping(ORB orb, org.omg.CORBA.Object target) {
        // A dynamic request with no arguments; the return type must be set before invoke so the
        // string result can be read back, and extract_string fails if the reply holds another
        // type.
        Request request = target._request("ping");
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        return request.return_value().extract_string();
    }

    /** Answers ping with "pong to" the caller's identity. */
    static class Ping extends DynamicImplementation {

        public void invoke(ServerRequest request) {
            String caller = CurrentImpl.getCallerIdentity();
            // The dynamic skeleton needs arguments to be called, here with an empty list, before
            // set_result even though ping takes no parameters.
            request.arguments(_orb().create_list(0));
            Any result = _orb().create_any();
            // The identity is null when the request had no SAS context, which gives "pong to
            // unknown".
            result.insert_string("pong to " + (caller == null ? "unknown" : caller));
            request.set_result(result);
        }

        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] { "IDL:se/elnolia/security/corba/example/Ping:1.0" };
        }
    }

    /** The node platform's part: the password fetcher and the trace adapter as initial references. */
    public static class Init extends LocalObject implements ORBInitializer {

        public void pre_init(ORBInitInfo info) {
            try {
                // register_initial_reference throws InvalidName for an empty or already registered
                // name, which is rethrown as INITIALIZE so initialization fails.
                info.register_initial_reference("NodeCredPasswordFetcher", new PasswordFetcher());
                info.register_initial_reference("TraceErrorLogAdapter", new ConsoleAdapter());
            } catch (InvalidName e) {
                throw new INITIALIZE(e.toString());
            }
        }

        public void post_init(ORBInitInfo info) {
        }
    }

    /** Reads the node credentials password from the environment variable NODE_CRED_PASSWORD. */
    static class PasswordFetcher extends LocalObject implements NodeCredPasswordFetcher {

        public String getNodeCredPassword() throws NodeCredPasswdNotAccessibleException {
            // An unset variable is reported through the checked exception instead of returning
            // null.
            String password = System.getenv("NODE_CRED_PASSWORD");
            if (password == null) {
                throw new NodeCredPasswdNotAccessibleException("NODE_CRED_PASSWORD is not set");
            }
            return password;
        }
    }

    /** Prints the traces to the console. */
    static class ConsoleAdapter extends LocalObject implements TraceErrorLogAdapter {

        public void trace(int level, Class clazz, String msg) {
            // The level is ignored, so every trace is printed.
            System.out.println(clazz.getSimpleName() + ": " + msg);
        }

        public void traceStack(int level, Class clazz, String msg, Throwable t) {
            // Only the throwable's toString is appended; no stack is printed.
            trace(level, clazz, msg + " " + t);
        }

        public void info(Class clazz, String msg) {
            trace(0, clazz, msg);
        }
    }
}
