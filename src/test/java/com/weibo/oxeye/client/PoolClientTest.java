/*
 * Tests PoolClient with in-memory connections, so no network is used. TestConnection stays healthy
 * until markField is called, and its client echoes its argument. The tests check that a call opens
 * exactly one connection and that a connection marked failed is replaced on the next call. They
 * also check that failed connections do not use up the pool's limit. The last test checks that the
 * client turns unhealthy when new connections cannot be made, and healthy again after a wait.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.ServiceAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;
import org.junit.Test;

public class PoolClientTest {
	static interface IFace {
		String test(String test);
	}

	static class TestConnection implements Connection<IFace> {
		/**
		 * Only markField clears this; ensureOpen and close do nothing, so health changes only when
		 * a test asks for it.
		 */
		private boolean healthy = true;

		@Override
		public void ensureOpen() {
		}

		@Override
		public void close() {
		}

		@Override
		public boolean isHealthy() {
			return healthy;
		}

		@Override
		public void markField() {
			healthy = false;
		}

		@Override
		public IFace getClient() {

			// A new echo client on each call.
			return new IFace() {
				@Override
				public String test(String test) {

					return test;
				}
			};
		}

	}

	@Test
	public void testPoolClient() {
		PoolClient<IFace> client = new PoolClient<IFace>(IFace.class, new ServiceAddress("test", 123),
				new ConnectionCreator<IFace>() {

					@Override
					public Connection<IFace> newConnectoin(
							ServiceAddress serviceAddr,
							int timeout) {
						return new TestConnection();
					}
				});
		client.getProxy().test("aaa");
	}

	@Test
	public void testPoolClientFail() {
		final List<TestConnection> connections = new ArrayList<TestConnection>();
		PoolClient<IFace> client = new PoolClient<IFace>(IFace.class, new ServiceAddress("test", 123),
				new ConnectionCreator<IFace>() {

					@Override
					public Connection<IFace> newConnectoin(
							ServiceAddress serviceAddr,
							int timeout) {
						TestConnection conn= new TestConnection();
						connections.add(conn);
						return conn;
					}
				});
		client.getProxy().test("aaa");
		// One call creates exactly one connection.
		Assert.assertEquals(1, connections.size());
		// Failing the only connection forces the next call to create a second one instead of
		// reusing it.
		connections.get(0).markField();
		client.getProxy().test("aaa");
		Assert.assertEquals(2, connections.size());
	}
	
	@Test
	public void testFailedConnectionsLeaveThePool() {
		// each call fails its connection, as a transport error does; more calls than the pool lends
		// at once must still get connections
		PoolClient<IFace> client = new PoolClient<IFace>(IFace.class, new ServiceAddress("test", 123),
				new ConnectionCreator<IFace>() {

					@Override
					public Connection<IFace> newConnectoin(
							ServiceAddress serviceAddr,
							int timeout) {
						// Marks itself failed the moment its client is fetched, so every call
						// leaves a failed connection behind.
						return new TestConnection() {
							@Override
							public IFace getClient() {
								markField();
								return super.getClient();
							}
						};
					}
				});
		// With <=, the loop makes one call more than DEFAULT_POOLCONFIG_MAXACTIVE.
		for (int i = 0; i <= PoolClient.DEFAULT_POOLCONFIG_MAXACTIVE; i++) {
			Assert.assertEquals("aaa", client.getProxy().test("aaa"));
		}
	}

	@Test
	public void testPoolClientHealthy() {
		final List<TestConnection> connections = new ArrayList<TestConnection>();
		final AtomicBoolean healthy = new AtomicBoolean(true);
		PoolClient<IFace> client = new PoolClient<IFace>(IFace.class, new ServiceAddress("test", 123),
				new ConnectionCreator<IFace>() {

					@Override
					public Connection<IFace> newConnectoin(
							ServiceAddress serviceAddr,
							int timeout) {
						// Once one connection exists, creation throws while the shared flag is
						// true, so after that connection fails no replacement can be made until
						// the listener sets the flag to false.
						if(connections.size()>=1&&healthy.get()){
							throw new RuntimeException("error");
						}
						TestConnection conn= new TestConnection();
						connections.add(conn);
						return conn;
					}
				},5,2000);
		client.getProxy().test("aaa");
		Assert.assertEquals(1, connections.size());
		connections.get(0).markField();
		// On unhealthy, the listener sets the flag to false, which lets creation succeed again so
		// the client can recover.
		client.addHealthyListener(new Client.ClientHealthyListener<IFace>() {
			@Override
			public void onUnhealthy(Client<IFace> client) {
				healthy.set(false);
				System.out.println("onUnhealthy");
			}
			
			@Override
			public void onHealthy(Client<IFace> client) {
				healthy.set(true);
				System.out.println("onHealthy");
			}
		});
		// Six calls; each failure is caught and its class printed, so the loop keeps going while
		// creation throws.
		for(int i=0;i<=5;i++){
			try {
				client.getProxy().test("aaa");
			} catch (Exception e) {
				System.out.println(e.getClass().getName());
			}
		}
		Assert.assertFalse(client.isHealthy());
		try {
			// The wait gives the client time to return to healthy; by then onUnhealthy has cleared
			// the flag, so new connections can be created.
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Assert.assertTrue(client.isHealthy());
		// With the list empty, the creator's size check passes again, so the final call can get a
		// new connection whatever the flag holds.
		connections.clear();
		client.getProxy().test("aaa");
	}

}
