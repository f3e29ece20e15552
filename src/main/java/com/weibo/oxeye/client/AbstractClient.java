/*
 * Base for a client that tracks its own health from the outcomes of its calls. Subclasses report
 * each call through didFail and didSucces, and a background thread runs check() every
 * checkInterval milliseconds, calling didSucces when it returns true. When the failure count
 * passes maxAllowableFailures, the client becomes unhealthy and every listener's onUnhealthy runs.
 * A later success while unhealthy makes it healthy again, resets the count and runs onHealthy.
 * Both reporting methods are synchronized and test the flag first, so concurrent reports fire the
 * listeners for a transition at most once.
 */
package com.weibo.oxeye.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClient<T> implements Client<T> {

    public static final int DEFAULT_MAX_ALLOWABLE_FAILURES = 5;
    /**
     * Milliseconds between health checks, and also the delay before the first one.
     */
    public static final int DEFAULT_CHECK_INTERVAL = 10000;

    private static final Logger log = LoggerFactory.getLogger(AbstractClient.class);


    private int maxAllowableFailures;

    /**
     * Counts failures since construction or the last markHealthy; a success while healthy does not
     * reset it, so with the default limit of 5 the sixth failure since then marks the client
     * unhealthy.
     */
    private AtomicInteger failNum = new AtomicInteger(0);

    /**
     * Volatile so isHealthy, called on every borrow, reads the latest state without taking the
     * lock.
     */
    private volatile boolean healthy = true;

    private int checkInterval;
    private ScheduledExecutorService checkExecutor;

    private List<ClientHealthyListener<T>> healthyListeners;

    public AbstractClient() {
        this(DEFAULT_MAX_ALLOWABLE_FAILURES, DEFAULT_CHECK_INTERVAL);
    }

    public AbstractClient(int maxAllowableFailures, int checkInterval) {
        super();
        this.maxAllowableFailures = maxAllowableFailures;
        this.checkInterval = checkInterval;
        this.healthyListeners = new ArrayList<ClientHealthyListener<T>>();
        // The schedule starts from the constructor, so check() runs on another thread once
        // checkInterval has elapsed.
        this.initCheck();
    }

    private void initCheck() {
        this.checkExecutor = Executors.newSingleThreadScheduledExecutor();
        this.checkExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Exceptions are swallowed because a throwing task would be cancelled by the
                // scheduled executor and no further checks would run; a false result changes
                // nothing.
                try {
                    if (check()) {
                        didSucces();
                    }
                } catch (Exception e) {
                }
            }
        }, this.checkInterval, this.checkInterval, TimeUnit.MILLISECONDS);
    }

    protected abstract boolean check();

    @Override
    public boolean isHealthy() {
        return this.healthy;
    }

    protected void markUnhealthy() {
        if (log.isDebugEnabled()) {
            log.debug("markUnhealthy");
        }
        this.healthy = false;
        for (ClientHealthyListener<T> listener : this.healthyListeners) {
            listener.onUnhealthy(this);
        }
    }

    protected void markHealthy() {
        if (log.isDebugEnabled()) {
            log.debug("markHealthy");
        }
        this.healthy = true;
        // Clearing the count gives a recovered client a full allowance of failures.
        this.failNum.set(0);
        for (ClientHealthyListener<T> listener : this.healthyListeners) {
            listener.onHealthy(this);
        }
    }

    protected synchronized void didFail() {
        // The count grows even while the client is unhealthy; the healthy test keeps the listeners
        // from being told twice.
        if (this.failNum.incrementAndGet() > maxAllowableFailures && this.healthy) {
            this.markUnhealthy();
        }
    }

    protected synchronized void didSucces() {
        if (!this.healthy) {
            this.markHealthy();
        }
    }

    @Override
    public void addHealthyListener(ClientHealthyListener<T> listener) {
        this.healthyListeners.add(listener);
    }

    @Override
    public void close() {
        // Only the periodic check stops; the health state and the listeners stay as they are.
        this.checkExecutor.shutdownNow();
    }
}
