/*
 * Callback that receives a single boolean login state from the server side.
 */
package com.taltario.fl1.cr1.backend.interchange.interfaces;

public interface IServerLogin {
	void onServerLogin(boolean islogin);
}
