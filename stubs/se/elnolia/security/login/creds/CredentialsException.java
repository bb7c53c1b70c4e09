/*
 * Stand-in for the sign-on unit (SSU), a sign-in service that is not rebuilt
 * here: the user's credentials could not be had.
 */
package se.elnolia.security.login.creds;

public class CredentialsException extends Exception {

    public CredentialsException(String msg) {
        super(msg);
    }
}
