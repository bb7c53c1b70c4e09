/*
 * Reads the CSIv2 SAS context of each incoming request, decodes its establish message and stores
 * the identity token's distinguished name in CurrentImpl's thread-local. The servant reads it from
 * there. A missing context leaves the identity null. A context that cannot be decoded refuses the
 * call. Every reply path clears the identity again.
 */
package se.elnolia.security.corba.interceptor;

import javax.security.auth.x500.X500Principal;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Takes the caller's identity from the CSIv2 SAS identity token of a request
 * and makes it the caller identity of the thread that serves the request.
 */
public class SASIdTokenServerInterceptor
	extends LocalObject
	implements ServerRequestInterceptor {

	private Codec codec;
        private static TraceErrorLogger logger;
        static {
            logger = new TraceErrorLogger();
        }

	public SASIdTokenServerInterceptor(ORBInitInfo info) throws UnknownEncoding {
		// The codec is built once at construction, because the codec factory is reached through
		// ORBInitInfo, which is only available during ORB initialization.
		codec = createCodec(info);
	}

	/** The CDR encapsulation (1.2) codec that the SAS context is encoded with. */
	static Codec createCodec(ORBInitInfo info) throws UnknownEncoding {
		// CDR encapsulation, version 1.2.
		return info.codec_factory().create_codec(
			new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
	}

	public void receive_request_service_contexts(ServerRequestInfo ri)
		throws ForwardRequest {

		// Clearing first keeps an identity left on a reused worker thread from reaching this
		// request, even when the request carries no SAS context.
		CurrentImpl.setCallerIdentity(null);
		ServiceContext context;
		try {
			context = ri.get_request_service_context(SecurityAttributeService.value);
		}
		catch (BAD_PARAM e) {
			// A request without a SAS context is not refused; it proceeds with a null identity.
			return;
		}
		String identity;
		try {
			// Any failure here is caught below: undecodable bytes, a body that is not an establish
			// message, or an identity token of a kind other than a distinguished name, all of
			// which make the union accessors throw.
			Any any = codec.decode_value(context.context_data, SASContextBodyHelper.type());
			byte[] dn = SASContextBodyHelper.extract(any).establish_msg().identity_token.dn();
			// The DER-encoded name is parsed and rendered in RFC 2253 form; malformed DER throws
			// IllegalArgumentException and is refused like the other decode errors.
			identity = new X500Principal(dn).getName();
		}
		catch (Exception e) {
			logger.trace(1,this.getClass(),"Could not decode SAS context: " + e);
			throw new NO_PERMISSION("Could not decode SAS context: " + e);
		}
		CurrentImpl.setCallerIdentity(identity);
		logger.trace(1,this.getClass(),"Caller identity: " + identity);
	}

	public void receive_request(ServerRequestInfo ri) {}

	public void send_reply(ServerRequestInfo ri) {
		// Each of the three end points clears the thread-local so the identity does not outlive
		// the request.
		CurrentImpl.setCallerIdentity(null);
	}

	public void send_exception(ServerRequestInfo ri) {
		CurrentImpl.setCallerIdentity(null);
	}

	public void send_other(ServerRequestInfo ri) {
		CurrentImpl.setCallerIdentity(null);
	}

	public String name() {
		return "SASIdTokenServerInterceptor";
	}

	public void destroy() {
	}

}
