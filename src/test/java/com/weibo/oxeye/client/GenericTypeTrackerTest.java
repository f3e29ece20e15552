/*
 * Checks that a subclass of GenericTypeTracker<String> resolves its type argument to String.class.
 */
package com.weibo.oxeye.client;

import junit.framework.Assert;

import org.junit.Test;

public class GenericTypeTrackerTest {

    @Test
    public void testGetGenericType() {
        // A named subclass fixes the type argument in its declaration, where reflection can read
        // it.
        class GenericTypeTrackerSubClass extends GenericTypeTracker<String> {

            public Class<?> get() {
                return getGenericType();
            }
        }

        GenericTypeTrackerSubClass gs = new GenericTypeTrackerSubClass();
        Assert.assertSame(String.class, gs.get());
    }

}
