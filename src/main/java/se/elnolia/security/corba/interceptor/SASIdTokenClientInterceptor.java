/*
 * Adds a CSIv2 SAS service context to each outgoing request. Its identity token carries a
 * distinguished name: the caller that the current thread serves (from CurrentImpl) or, if there is
 * none, the signed-on user. The constructor fetches the ORB and a codec once. send_request wraps
 * an EstablishContext in an Any and encodes it into the context bytes. With no identity, or when
 * encoding fails, the request goes out with no SAS context. The other hooks do nothing.
 */
package se.elnolia.security.corba.interceptor;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.CORBA.Any;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;

import se.elnolia.security.login.LoginContext;
import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;

/**
 * Sends the caller's identity as a CSIv2 SAS identity token: the caller whose
 * request the current thread serves, else the signed-on user.
 */
public class SASIdTokenClientInterceptor
	extends LocalObject
	implements ClientRequestInterceptor {

	private ORB orb;
	private Codec codec;
        private static TraceErrorLogger logger;
        static {
            logger = new TraceErrorLogger();
        }

	/**
	 * Works only with JacORB's ORBInitInfoImpl, whose ORB creates the Any in send_request. An
	 * unknown encoding becomes INITIALIZE, which stops ORB initialization.
	 */
	public SASIdTokenClientInterceptor(ORBInitInfo info) {
		orb = ((ORBInitInfoImpl)info).getORB();
		try {
			codec = SASIdTokenServerInterceptor.createCodec(info);
		}
		catch (UnknownEncoding e) {
			throw new INITIALIZE("No CDR encapsulation codec: " + e);
		}
	}

	public void send_request(ClientRequestInfo ri)
		throws ForwardRequest {

		// A thread already serving a request forwards that request's caller, so a downstream call
		// acts for the original caller and not for the signed-on user.
		String identity = CurrentImpl.getCallerIdentity();
		if (identity == null) {
			identity = signedOnUser();
		}
		if (identity == null) {
			return;
		}
		IdentityToken token = new IdentityToken();
		// A string that is not a valid distinguished name makes X500Principal throw
		// IllegalArgumentException out of send_request.
		token.dn(new X500Principal(identity).getEncoded());
		SASContextBody body = new SASContextBody();
		// Client context id 0, with an empty authorization list and an empty client authentication
		// token: only the identity token carries data.
		body.establish_msg(new EstablishContext(0, new AuthorizationElement[0], token, new byte[0]));
		Any any = orb.create_any();
		SASContextBodyHelper.insert(any, body);
		try {
			// The true flag replaces any SAS context already on the request.
			ri.add_request_service_context(
				new ServiceContext(SecurityAttributeService.value, codec.encode_value(any)), true);
		}
		catch (InvalidTypeForEncoding e) {
			logger.trace(1,this.getClass(),"Could not encode SAS context " + e);
		}
	}

	/** @return the distinguished name of the signed-on user, or null */
	private String signedOnUser() {
		try {
			Credentials creds = ClientInit.getCredentials(LoginContext.getInstance());
			if (creds != null) {
				// The first certificate of the chain is the user's own; getName gives the
				// comma-separated form, e.g. CN=user,O=Elnolia.
				return ((X509Certificate)creds.getCertificateChain()[0]).getSubjectX500Principal().getName();
			}
		}
		catch (CredentialsException e) {
			// A credentials failure is logged and gives null, so the request goes out without a
			// token instead of failing.
			logger.traceStack(1,this.getClass(), "", e);
		}
		return null;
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
		return "SASIdTokenClientInterceptor";
	}

	public void destroy() {
	}

}
