/*
 * Wraps one socket to a Thrift service together with the generated client object that talks over
 * it. The constructor finds the generated client class next to the interface and binds a new
 * instance to a binary protocol on a socket that is not yet open. Callers must call ensureOpen
 * before using the object from getClient. A failed open, or a call to markField, sets the failed
 * flag that isHealthy reports. Nothing in the class clears that flag, so a broken connection has
 * to be replaced.
 */
package com.weibo.oxeye.client;

import com.googlecode.gentyref.GenericTypeReflector;
import com.weibo.oxeye.OxeyeException;
import com.weibo.oxeye.ServiceAddress;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftConnection<T> implements Connection<T> {
	private static final Logger log = LoggerFactory.getLogger(ThriftConnection.class);
	private TTransport transport;
	/**
	 * Once set to true, it stays true for the life of the object.
	 */
	private boolean failed;
	private T client;

	public ThriftConnection(Class<T> ifaceClass, ServiceAddress serviceAddr, int timeout) {
		Class<T> clientClass = findClass(ifaceClass);
		transport = new TSocket(serviceAddr.getHost(), serviceAddr.getPort(),
				timeout);
		client = newClientInstance(clientClass, transport);
	}

	@Override
	public void ensureOpen() {
		if (transport.isOpen()) {
			return;
		}
		try {
			// An open failure is not thrown; it only sets failed, so the caller learns of it
			// through isHealthy and through the client's later calls failing.
			transport.open();
		} catch (TTransportException e) {
			failed = true;
		}
	}

	@Override
	public void close() {
		try {
			transport.close();
		} catch (Exception e) {
			// Close errors are logged, not thrown, so closing a broken connection does not fail
			// the caller.
			log.warn(e.getMessage());
		}
	}

	@Override
	public boolean isHealthy() {
		return !failed;
	}

	@Override
	public void markField() {
		failed = true;
	}

	@Override
	public T getClient() {
		return client;
	}
	
	/**
	 * Derives the client class name from the interface's binary name: for a nested interface
	 * a.b.TestService$Iface, the text up to and including '$' is kept and "Client" is appended,
	 * giving a.b.TestService$Client. With no '$' in the name, indexOf gives -1, the kept prefix is
	 * empty and the lookup is for "Client" alone.
	 */
	private static final <T> Class<T> findClass(Class<T> ifaceClass) {
		String className = null;
		try {
			String name = ifaceClass.getName();
			int index = name.indexOf('$');
			className = new StringBuilder(name.substring(0, index + 1))
					.append("Client").toString();
			@SuppressWarnings("unchecked")
			Class<T> clientClass = (Class<T>) Class.forName(className);
			return clientClass;
		} catch (ClassNotFoundException e) {
			throw new OxeyeException(
					new StringBuilder(
							"can not find class by name:")
							.append(className).toString());
		}
	}

	@SuppressWarnings("unused")
	private Class<T> getIfaceClass() {
		Type myType = super.getClass();
		Type baseType = GenericTypeReflector.getExactSuperType(myType,
				BaseInterface.class);
		ParameterizedType pBaseType = (ParameterizedType) baseType;
		assert pBaseType.getRawType() == BaseInterface.class;
		Type typeParameterForBaseInterface = pBaseType.getActualTypeArguments()[0];
		// InterfaceType -> class
		log.debug(new StringBuilder("Use thrift interface: ").append(typeParameterForBaseInterface)
				.toString());
		@SuppressWarnings("unchecked")
		Class<T> ifaceClass = (Class<T>) typeParameterForBaseInterface;
		return ifaceClass;
	}

	private static <T> T newClientInstance(Class<T> clientClass, TTransport tsocket) {
		try {
			// The protocol wraps the socket before it is open; no I/O happens until a client call
			// is made.
			TProtocol protocol = new TBinaryProtocol(tsocket);
			// Thrift generated clients have a public constructor taking one TProtocol; a class
			// without one is reported as not a generated client.
			Constructor<T> constructor = clientClass.getConstructor(TProtocol.class);
			try {
				return constructor.newInstance(protocol);
			} catch (Exception e) {
				throw new OxeyeException(e);
			}
		} catch (SecurityException ex) {
			throw new OxeyeException(ex);
		} catch (NoSuchMethodException ex) {
			throw new OxeyeException(new StringBuilder(clientClass.getName())
					.append(" not a thrift generated clent.").toString());
		}

	}
}
