/*
 * Checks that a CSUSocketFactory socket is bound locally to the host's own address; port 0 gives
 * the server socket any free port, and its backlog accepts the connection without accept().
 */
package se.elnolia.security.corba.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class CSUSocketFactoryTest {

    /** JacORB opening sockets through the factory: see ExampleTest. */
    @Test
    void socketIsBoundToLocalHostAddress() throws Exception {
        String localhost = InetAddress.getLocalHost().getHostAddress();
        try (ServerSocket server = new ServerSocket(0);
             Socket socket = new CSUSocketFactory().createSocket(localhost, server.getLocalPort(), 5000)) {
            assertEquals(InetAddress.getLocalHost(), socket.getLocalAddress());
        }
    }
}
