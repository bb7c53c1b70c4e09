/*
 * Builds the test credentials lazily, once per JVM, in one temporary directory, by running the
 * credentials script and keytool as child processes. It hands out file paths and certificate
 * chains from that directory. start and run are shared helpers, and ExampleTest also uses start to
 * launch the server.
 */
package se.elnolia.security.corba;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

/**
 * Credentials made once per test run, valid from today, with the README's
 * example/credentials.sh, plus a self-signed "stranger" that no CA vouches for
 * and users.p12, where an application server's sign-on holds node, then user.
 */
public class TestCredentials {

    public static final String NODE_PASSWORD = "nodepw";

    private static File dir;

    /**
     * Synchronized so that concurrent callers build the directory only once. dir is assigned only
     * after every command has succeeded, so a failure leaves it null and the next call starts over
     * in a new temporary directory.
     */
    public static synchronized String file(String name) {
        if (dir == null) {
            try {
                File made = Files.createTempDirectory("csu").toFile();
                // The script path is resolved against the working directory of the test JVM.
                run(Map.of("NODE_CRED_PASSWORD", NODE_PASSWORD), "bash", "example/credentials.sh", made.getPath());
                run(Map.of(), System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                        new File(made, "stranger.p12").getPath(), "-storepass", "secmgmt", "-alias", "stranger",
                        "-keyalg", "RSA", "-dname", "CN=stranger");
                // Imports node.p12 first, then user.p12, each opened with its own store password,
                // into users.p12 under secmgmt.
                for (String[] signedOn : new String[][] { { "node.p12", NODE_PASSWORD }, { "user.p12", "secmgmt" } }) {
                    run(Map.of(), System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-noprompt",
                            "-srckeystore", new File(made, signedOn[0]).getPath(), "-srcstorepass", signedOn[1],
                            "-destkeystore", new File(made, "users.p12").getPath(), "-deststorepass", "secmgmt");
                }
                dir = made;
            } catch (Exception e) {
                throw new IllegalStateException("Could not make test credentials", e);
            }
        }
        // The path is returned whether or not a file of that name exists.
        return new File(dir, name).getPath();
    }

    /** @return the certificate chain of the key entry in the PKCS#12 file */
    public static X509Certificate[] chain(String name, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(name))) {
            store.load(in, password.toCharArray());
        }
        // Takes the first alias, so for a store with several entries, such as users.p12, the chain
        // returned depends on the store's alias order.
        Certificate[] chain = store.getCertificateChain(store.aliases().nextElement());
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    /** Starts the command with the environment changes (a null value removes the variable). */
    public static Process start(Map<String, String> env, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Child processes use the running JVM's home, and their stderr is merged into the output
        // that callers read.
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // Map.of rejects null values, so a caller that removes a variable passes a map such as
        // Collections.singletonMap.
        env.forEach((name, value) -> {
            if (value == null) builder.environment().remove(name);
            else builder.environment().put(name, value);
        });
        return builder.start();
    }

    private static void run(Map<String, String> env, String... command) throws Exception {
        Process process = start(env, command);
        // Reading all output before waitFor drains the pipe, so a chatty child can't block on a
        // full buffer. The text also goes into the failure message.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
    }
}
