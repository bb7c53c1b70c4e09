/*
 * Stand-in for the SSL layer of PrismTech's ORB (served by no registry): the
 * current of the client side, the initial reference "SSLClientCurrent".
 */
package com.prismtech.corba.security;

public class SSLClientCurrent extends SSLCurrent {
}
