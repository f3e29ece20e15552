/*
 * Empty marker whose type argument names the service interface.
 */
package com.weibo.oxeye.client;

public interface BaseInterface<T> {

}
