/*
 * Lets a subclass learn the type argument it gives to BaseInterface, resolved through its class
 * hierarchy with gentyref.
 */
package com.weibo.oxeye.client;

import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GenericTypeTracker<T> implements BaseInterface<T> {

	/**
	 * Resolves the type argument the subclass gives to {@link BaseInterface}.
	 */
	@SuppressWarnings("unchecked")
	public Class<?> getGenericType() {
		Type myType = getClass();

		Type baseType = GenericTypeReflector.getExactSuperType(myType, BaseInterface.class);
		// Prints the resolved supertype's runtime class to standard output on every call.
		System.out.println("This is "+ getClass().getName()
				+ ", and has found " + baseType.getClass().getName());
		// A subclass that implements BaseInterface raw makes getExactSuperType return a Class, and
		// this cast throws.
		ParameterizedType pBaseType = (ParameterizedType) baseType;
		Type typeParameterForBaseInterface = pBaseType.getActualTypeArguments()[0];
		return (Class<T>) typeParameterForBaseInterface;
	}
}
