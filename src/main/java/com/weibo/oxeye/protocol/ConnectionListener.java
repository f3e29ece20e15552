/*
 * Callbacks that DefaultCommandClient fires after each successful connect and when that connection
 * closes.
 */
package com.weibo.oxeye.protocol;

public interface ConnectionListener {

	public void onClose();

	public void onConnected();
}
