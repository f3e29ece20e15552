/*
 * Hands the base client factory pooled clients: for each address it is given, createClient builds
 * a new PoolClient from the interface class, that address and the one connection creator the
 * factory holds. The three constructors match the base ones, taking a writer flag, a hash strategy
 * or an injected discovery client. Each rejects a null creator with NullPointerException after the
 * base constructor has run, so a finished factory never holds a null creator.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.disco.DiscoClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolClientFactory<T> extends AbstractClientFactory<T> {
	private static final Logger log = LoggerFactory.getLogger(PoolClientFactory.class);
	/**
	 * Shared by every PoolClient this factory creates; it decides how each pooled connection is
	 * opened.
	 */
	private ConnectionCreator<T> connCreator;

	public PoolClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, ServiceAddress discoAddr,
			boolean multiWriter, ConnectionCreator<T> connCreator) {
		super(faceClass, serviceInfo, discoAddr, multiWriter);
		if (connCreator == null) {
			throw new NullPointerException("connCreator");
		}
		this.connCreator = connCreator;
	}

	public PoolClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, ServiceAddress discoAddr,
			HashStrategy hashStrategy, ConnectionCreator<T> connCreator) {
		super(faceClass, serviceInfo, discoAddr, hashStrategy);
		if (connCreator == null) {
			throw new NullPointerException("connCreator");
		}
		this.connCreator = connCreator;
	}

	/**
	 * Package-private so tests in this package can pass their own discovery client instead of one
	 * reached through discoAddr.
	 */
	PoolClientFactory(Class<T> faceClass, ServiceInfo serviceInfo,
			DiscoClient discoClient,
			ServiceAddress discoAddr, boolean multiWriter,
			ConnectionCreator<T> connCreator) {
		super(faceClass, serviceInfo, discoClient, discoAddr, multiWriter);
		if (connCreator == null) {
			throw new NullPointerException("connCreator");
		}
		this.connCreator = connCreator;
	}

	@Override
	protected Client<T> createClient(ServiceAddress address) {
		// Guarded so the message string is only built when debug logging is on.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("create Pool Client:").append(address).toString());
		}
		return new PoolClient<T>(faceClass, address, connCreator);
	}
}
