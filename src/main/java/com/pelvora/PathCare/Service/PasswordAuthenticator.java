/*
 * Supplies one fixed username and password to JavaMail, returning the same pair every time a
 * session asks for credentials.
 */
package com.pelvora.PathCare.Service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class PasswordAuthenticator extends Authenticator {

	String user;
	String pw;
	public PasswordAuthenticator(String username, String password) {
		user = username;
		pw = password;
	}
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, pw);
	}
}
