/*
 * Refuses local calls that lack the right shared secret and lets all other calls through to the
 * SSL layer. The decision is made only in receive_request_service_contexts; the other interception
 * points do nothing. The trace logger is shared by all instances through a static field.
 */
package se.elnolia.security.corba.interceptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Server side of ClientAuthorizationInterceptor: a request carrying service
 * context 1000 is a local call and passes only with the shared secret; a
 * request without it is a remote call, authenticated by the SSL layer.
 */
public class AuthorizationInterceptor
	extends LocalObject
	implements ServerRequestInterceptor {

	private ORB orb;
	/**
	 * The array is held by reference and compared byte for byte against context 1000 on each
	 * request.
	 */
	private byte[] sharedSecret;
        private static TraceErrorLogger logger;
        static {
            logger = new TraceErrorLogger();
        }

	public AuthorizationInterceptor(ORB orb, byte[] bytes) {
		this.orb = orb;
		sharedSecret = bytes;
	}

	public void receive_request_service_contexts(ServerRequestInfo ri)
		throws ForwardRequest {

		ServiceContext secret;
		try {
			// get_request_service_context throws BAD_PARAM when the context is absent, and that
			// absence is what marks a call as remote here.
			secret = ri.get_request_service_context(1000);
		}
		catch (BAD_PARAM e) {
			logger.trace(1,this.getClass(),"Call is remote, authenticated by SSL.");
			return;
		}
		// Arrays.equals checks length and content, so an empty or truncated secret is refused.
		if (!Arrays.equals(secret.context_data, sharedSecret)) {
			logger.trace(1,this.getClass(),"Shared secret does not match, refusing call.");
			throw new NO_PERMISSION("Shared secret does not match");
		}
		String tid = "unknown";
		try {
			// Context 1001 is optional; its first four bytes are read as a big-endian int, so
			// bytes 00 00 00 2A give "42".
			byte[] data = ri.get_request_service_context(1001).context_data;
			tid = String.valueOf(new DataInputStream(new ByteArrayInputStream(data)).readInt());
		}
		catch (BAD_PARAM e) {}
		catch (IOException e) {}
		logger.trace(1,this.getClass(),"Call is local, from thread " + tid);
	}

	public void receive_request(ServerRequestInfo ri) {}

	public void send_reply(ServerRequestInfo ri) {}

	public void send_exception(ServerRequestInfo ri) {}

	public void send_other(ServerRequestInfo ri) {}

	public String name() {
		return "AuthorizationInterceptor";
	}

	public void destroy() {
	}

}
