/*
 * Stand-in for the SSL layer of PrismTech's ORB (served by no registry): the
 * real ORB has the SSL currents built in; this ORB initializer registers them
 * as the initial references "SSLServerCurrent" and "SSLClientCurrent".
 */
package com.prismtech.corba.security;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.ORBInitializer;

public class SSLInitializer extends LocalObject implements ORBInitializer {

    public void pre_init(ORBInitInfo info) {
        try {
            info.register_initial_reference("SSLServerCurrent", new SSLServerCurrent());
            info.register_initial_reference("SSLClientCurrent", new SSLClientCurrent());
        } catch (InvalidName e) {
            throw new INITIALIZE(e.toString());
        }
    }

    public void post_init(ORBInitInfo info) {
    }
}
