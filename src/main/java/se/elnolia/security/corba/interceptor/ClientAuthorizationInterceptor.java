/*
 * Client request interceptor that adds two service contexts to requests whose target object is
 * local to this ORB: id 1000 holds the shared secret bytes, and id 1001 holds the calling thread's
 * hash code as a 4-byte int. Requests to remote targets pass through unchanged, and the other
 * interception points do nothing.
 */
package se.elnolia.security.corba.interceptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientAuthorizationInterceptor 
	extends LocalObject 
	implements ClientRequestInterceptor {

	private ORB orb;
	/**
	 * The array reference is stored as given, so the bytes that are sent are whatever the array
	 * holds when each request is made.
	 */
	private byte[] sharedSecret;
        private static TraceErrorLogger logger;
        static {
            logger = new TraceErrorLogger();
        }

	public ClientAuthorizationInterceptor(ORB orb, byte[] bytes) {
		this.orb = orb;
		sharedSecret = bytes;
	}

	/**
	 * On local calls, adds the shared secret and the calling
	 * thread's hash code as request service contexts.
	 */
	public void send_request(ClientRequestInfo ri) 
		throws ForwardRequest {


		// The cast assumes the target is an ObjectImpl; any other type throws ClassCastException.
		ObjectImpl rqtTarget = (ObjectImpl)ri.target();

		if(!rqtTarget._is_local()) {
		  return;
		}
                logger.trace(1,this.getClass(),"Call is local, sending shared secret.");
			

		// The true flag replaces an existing context with the same id instead of raising an error.
		ri.add_request_service_context(new ServiceContext(1000, sharedSecret), true);
		int tid = Thread.currentThread().hashCode();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeInt writes 4 big-endian bytes, so a hash of 258 is sent as 00 00 01 02. If
			// writing failed, context 1000 would already have been added without 1001.
			dos.writeInt(tid);
			ri.add_request_service_context(new ServiceContext(1001, baos.toByteArray()), true);
		}
		catch (IOException e) {
                  logger.trace(1,this.getClass(),"Could not set thread id in ClientAuthorizationInterceptor " + e);
		}
	}

	public void send_poll(ClientRequestInfo ri) {}

	public void receive_reply(ClientRequestInfo ri) {}

	public void receive_exception(ClientRequestInfo ri) 
		throws ForwardRequest {

	}

	public void receive_other(ClientRequestInfo ri) 
		throws ForwardRequest {
	}

	public String name() {
		return "ClientAuthorizationInterceptor";
	}

	public void destroy() {
	}

}
