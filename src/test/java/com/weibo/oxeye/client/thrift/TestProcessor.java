/*
 * Test service implementation whose test method returns its argument unchanged.
 */
package com.weibo.oxeye.client.thrift;

import org.apache.thrift.TException;
import org.junit.Ignore;

@Ignore
public class TestProcessor implements TestService.Iface {

	public TestProcessor() {
	}

	@Override
	public String test(String test) throws TException {
		return test;
	}

}
