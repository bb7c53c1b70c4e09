/*
 * Creates plain, non-SSL client sockets for JacORB and traces each timed connection attempt. The
 * timed path binds the socket to the local host's address on an ephemeral port, then connects,
 * logging and rethrowing any bind or connect failure. The untimed path opens a socket directly,
 * without binding or tracing.
 */
package se.elnolia.security.corba.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.jacorb.orb.factory.AbstractSocketFactory;

import se.elnolia.security.corba.interceptor.TraceErrorLogger;

/**
 * Logging implementation of the default transport
 */
public class CSUSocketFactory extends AbstractSocketFactory {

    protected static TraceErrorLogger logger = new TraceErrorLogger();

    @Override
    public Socket createSocket(String addr, int port) throws IOException, UnknownHostException {
        return new Socket(addr, port);
    }

    @Override
    protected Socket doCreateSocket(String addr, int port, int timeout) throws IOException, UnknownHostException {
        Socket socket = new Socket();

        logger.trace(1, getClass(), "Opening socket towards: " + addr + " on port " + port + " with timeout: "
                + timeout);
        InetAddress localhost = InetAddress.getLocalHost();

        String localhostAddress = localhost.getHostAddress();
        try {
            // Port 0 lets the operating system pick a free local port, while the address pins
            // outgoing traffic to whatever InetAddress.getLocalHost resolved.
            socket.bind(new InetSocketAddress(localhostAddress, 0));
        } catch (IOException e) {
            logger.trace(1, getClass(), "Could not bind socket to " + localhostAddress + e.getMessage());
            throw e;
        }

        try {
            // A timeout of 0 makes connect wait indefinitely, as java.net.Socket defines.
            socket.connect(new InetSocketAddress(addr, port), timeout);
        } catch (IOException e) {
            // The bind already succeeded here, so the logged local address and port show which
            // interface the failed attempt used.
            logger.trace(1, getClass(), "Could not connect! socket is bound to: " + socket.getLocalAddress()
                    + " and port " + socket.getLocalPort());
            throw e;
        }
        return socket;
    }

    @Override
    public boolean isSSL(Socket socket) {
        return false;
    }

}
