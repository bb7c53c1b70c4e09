package se.elnolia.security.corba.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.omg.CORBA.ORB;

import se.elnolia.security.corba.interceptor.ClientInit;

/**
 * Example user client: <code>Client &lt;ior-file&gt;</code>. Calls ping on the
 * server whose IOR is in the file and prints the answer.
 */
public class Client {

    public static void main(String[] args) throws Exception {
        ORB orb = ORB.init(args, Server.properties(ClientInit.class));
        String ior = new String(Files.readAllBytes(Paths.get(args[0]))).trim();
        System.out.println(Server.ping(orb, orb.string_to_object(ior)));
        orb.shutdown(true);
    }
}
