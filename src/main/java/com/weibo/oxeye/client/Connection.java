/*
 * One pooled connection, whose getClient is the object that calls run on.
 */
package com.weibo.oxeye.client;

public interface Connection<T> {

    public void ensureOpen();

    public void close();

    public boolean isHealthy();

    public void markField();

    public T getClient();

}
