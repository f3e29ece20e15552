/*
 * Binds PoolClientFactory to thrift by handing every super constructor a ThriftConnectionCreator
 * built from the same interface class. The constructors differ in how calls are spread: a
 * multiWriter flag or a HashStrategy. The third constructor also takes a DiscoClient supplied by
 * the caller.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.disco.DiscoClient;

/**
 * A PoolClientFactory whose connections are thrift connections of the interface class.
 */
public class ThriftPoolClientFactory<T> extends PoolClientFactory<T> {

	public ThriftPoolClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, ServiceAddress discoAddr,
			boolean multiWriter) {
		super(faceClass, serviceInfo, discoAddr, multiWriter, new ThriftConnectionCreator<T>(faceClass));
	}

	public ThriftPoolClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, ServiceAddress discoAddr,
			HashStrategy hashStrategy) {
		super(faceClass, serviceInfo, discoAddr, hashStrategy, new ThriftConnectionCreator<T>(faceClass));
	}

	/**
	 * Package-private, so only code in this package can pass in its own DiscoClient.
	 */
	ThriftPoolClientFactory(Class<T> faceClass, ServiceInfo serviceInfo, DiscoClient discoClient,
			ServiceAddress discoAddr, boolean multiWriter) {
		super(faceClass, serviceInfo, discoClient, discoAddr, multiWriter, new ThriftConnectionCreator<T>(faceClass));
	}
}
