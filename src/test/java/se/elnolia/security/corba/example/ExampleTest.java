/*
 * Runs the example server in a child JVM for the whole class and calls it from client ORBs in this
 * JVM. Each test chooses its sign-on settings through system properties or ORB properties. A
 * reader thread collects the server's output in serverOutput, and every ping reads afresh the IOR
 * that the server wrote to a temporary file. Failing starts are checked by launching further
 * server processes that are expected to exit.
 */
package se.elnolia.security.corba.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;

import se.elnolia.security.corba.TestCredentials;
import se.elnolia.security.corba.interceptor.ClientInit;

/**
 * The example server as its own process, secured by ServerInit, and client
 * ORBs secured by ClientInit calling it: the jobs as the README runs them.
 */
class ExampleTest {

    private static File ior;
    private static Process server;
    /**
     * Synchronized because the reader thread appends to it while tests read it.
     */
    private static final List<String> serverOutput = Collections.synchronizedList(new ArrayList<String>());

    @BeforeAll
    static void startServer() throws Exception {
        ior = File.createTempFile("ping", ".ior");
        server = startServer(TestCredentials.NODE_PASSWORD, TestCredentials.file("node.p12"), ior.getPath());
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first "pong to" line, the answer to its own local
        // call, which marks it as started. If the server dies first, end of stream also ends the
        // loop.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            serverOutput.add(line);
            if (line.startsWith("pong to")) {
                break;
            }
        }
        // Keeps draining the server's output so the server never blocks on a full pipe, and later
        // lines still reach serverOutput.
        new Thread(() -> out.lines().forEach(serverOutput::add)).start();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @AfterEach
    void clearProperties() {
        // Only these two are cleared; the ssu credentials and password properties that a test set
        // remain.
        System.clearProperty("se.elnolia.security.ssu.authenticationenabled");
        System.clearProperty("se.elnolia.security.debug");
    }

    private static Process startServer(String password, String nodeCredentials, String iorFile) throws Exception {
        // singletonMap allows a null password, which removes NODE_CRED_PASSWORD from the child's
        // environment.
        return TestCredentials.start(Collections.singletonMap("NODE_CRED_PASSWORD", password),
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dse.elnolia.security.server=true", "-Dse.elnolia.security.authorizationinterceptor=true",
                "-Dse.elnolia.security.nodeCredentials=" + nodeCredentials, Server.class.getName(), iorFile);
    }

    private static String ping(Properties props) throws Exception {
        // A fresh ORB for each call lets each test's settings take effect at initialization. The
        // shutdown in finally stops the ORB even when the call fails.
        ORB orb = ORB.init(new String[0], props);
        try {
            String target = new String(Files.readAllBytes(ior.toPath())).trim();
            return Server.ping(orb, orb.string_to_object(target));
        } finally {
            orb.shutdown(true);
        }
    }

    @Test
    void nodeStartsSecuredAndAnswersItsLocalCall() {
        String out = String.join("\n", serverOutput);
        assertTrue(out.contains("Custom trust manager set."), out);
        // Security must be set up before the server's own local call is authorized.
        assertTrue(out.indexOf("CSU Initialized") < out.indexOf("AuthorizationInterceptor: Call is local"), out);
        // A call that carries no identity is answered as unknown.
        assertTrue(out.endsWith("pong to unknown"), out);
    }

    @Test
    void signedOnUserCallsNodeThroughTheSocketFactory() throws Exception {
        System.setProperty("se.elnolia.security.ssu.authenticationenabled", "true");
        System.setProperty("se.elnolia.security.ssu.credentials", TestCredentials.file("user.p12"));
        System.setProperty("se.elnolia.security.ssu.password", "secmgmt");
        System.setProperty("se.elnolia.security.debug", "true");
        PrintStream console = System.out;
        ByteArrayOutputStream traces = new ByteArrayOutputStream();
        // Captures the debug traces printed on System.out and restores the console in finally, so
        // later output still reaches it.
        System.setOut(new PrintStream(traces, true));
        try {
            // The answer names the signed-on user, so that identity reached the server.
            assertEquals("pong to CN=user,O=Elnolia", ping(Server.properties(ClientInit.class)));
        } finally {
            System.setOut(console);
        }
        assertTrue(traces.toString().contains("CSUSocketFactory: Opening socket towards:"), traces.toString());
    }

    @Test
    void clientWithoutSignOnFails() {
        // With sign-on off and no host credentials, initializing the client ORB fails with
        // INITIALIZE.
        INITIALIZE e = assertThrows(INITIALIZE.class, () -> ping(Server.properties(ClientInit.class)));
        assertTrue(e.getMessage().contains("Make sure se.elnolia.security.ssu.authenticationenabled is set."));
    }

    @Test
    void clientUsesHostCredentialsWithoutSignOn() throws Exception {
        Properties props = Server.properties(ClientInit.class);
        // Set on the ORB properties, not as a system property; the call succeeds but carries no
        // identity.
        props.setProperty("se.elnolia.security.hostCredentials", TestCredentials.file("user.p12"));
        assertEquals("pong to unknown", ping(props));
    }

    @Test
    void nodeDoesNotStartWithoutPasswordOrCredentials() throws Exception {
        // A null password removes the variable entirely. Each case must exit non-zero, with
        // INITIALIZE and its message in the output.
        assertFailsToStart(null, TestCredentials.file("node.p12"), "password string couldn't be fetched");
        assertFailsToStart("wrong", TestCredentials.file("node.p12"), "is broken");
        assertFailsToStart(TestCredentials.NODE_PASSWORD, "missing.p12", "could not be found at: missing.p12");
    }

    private static void assertFailsToStart(String password, String nodeCredentials, String message) throws Exception {
        Process failed = startServer(password, nodeCredentials, File.createTempFile("failed", ".ior").getPath());
        // readAllBytes returns only when the process closes its output, normally at exit, and
        // waitFor then gives the exit code.
        String out = new String(failed.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(failed.waitFor() != 0 && out.contains("org.omg.CORBA.INITIALIZE") && out.contains(message), out);
    }
}
