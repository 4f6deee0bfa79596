/*
 * Stand-in for the Facebook SDK 3.x session states that the app names; see Session.java.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
