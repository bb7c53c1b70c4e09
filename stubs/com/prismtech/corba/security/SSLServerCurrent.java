/*
 * Stand-in for the SSL layer of PrismTech's ORB (served by no registry): the
 * current of the server side, the initial reference "SSLServerCurrent".
 */
package com.prismtech.corba.security;

public class SSLServerCurrent extends SSLCurrent {
}
