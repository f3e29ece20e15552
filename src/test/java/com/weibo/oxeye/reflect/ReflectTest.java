/*
 * Times the same calls made directly and through a JDK dynamic proxy whose handler forwards each
 * call by reflection. It prints the two elapsed millisecond totals and asserts nothing.
 */
package com.weibo.oxeye.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;

import org.junit.Test;

public class ReflectTest {
	/**
	 * One million calls per timing run; in the second test i * 10 reaches 9,999,990, well inside
	 * int range.
	 */
	int calltimes = 1000000;

	@Test
	public void reflectCallMethodTest() {
		ReflectTestService instance = new ReflectTestServiceImpl();
		ReflectTestService proxyInstance = ReflectInvoker
				.getProxyInstance(ReflectTestService.class, instance);

		// The direct run goes first, so any JIT warm-up cost falls on it rather than on the proxy
		// run.
		long callMethodTime = callMethod(calltimes, instance);
		long reflectCallMethodTime = callMethod(calltimes, proxyInstance);
		System.out.println(callMethodTime);
		System.out.println(reflectCallMethodTime);
	}

	@Test
	public void reflectCallMethodTest2() {
		ReflectTestService instance = new ReflectTestServiceImpl();
		ReflectTestService proxyInstance = ReflectInvoker
				.getProxyInstance(ReflectTestService.class, instance);
		long callMethodTime = callMethod(calltimes, instance, 1L);
		long reflectCallMethodTime = callMethod(calltimes, proxyInstance, 1L);
		System.out.println(callMethodTime);
		System.out.println(reflectCallMethodTime);
	}

	/**
	 * Wall-clock time around the loop; results are discarded, so only call cost is measured.
	 */
	private long callMethod(int times, ReflectTestService instance) {
		long begin = System.currentTimeMillis();
		for (int i = 0; i < times; i++) {
			instance.calculate(i, i + 1);
		}
		long end = System.currentTimeMillis();
		return end - begin;
	}

	private long callMethod(int times, ReflectTestService instance,
			long sleepTime) {
		long begin = System.currentTimeMillis();
		for (int i = 0; i < times; i++) {
			instance.calculate(i, i * 10, sleepTime);
		}
		long end = System.currentTimeMillis();
		return end - begin;
	}

	public static interface ReflectTestService {
		int calculate(int first, int second);

		int calculate(int first, int second, long sleepTime);
	}

	public static class ReflectTestServiceImpl implements ReflectTestService {
		@Override
		public int calculate(int first, int second) {
			return first + second;
		}

		@Override
		public int calculate(int first, int second, long sleepTime) {
			// A new Random per call adds its construction to every timed call in the second test,
			// on both paths.
			Random r = new Random();
			int rint = r.nextInt(100000);
			return first + second + rint;
		}

	}

	/**
	 * Handler that forwards every interface call to the wrapped target by reflection.
	 */
	public static class ReflectInvoker implements InvocationHandler {
		Object instance;

		private ReflectInvoker(Object instance) {
			this.instance = instance;
		}

		public static <T> T getProxyInstance(Class<T> interfaceClass,
				T instance) {
			// The proxy implements only the given interface and is defined in the current thread's
			// context class loader.
			return (T) Proxy.newProxyInstance(Thread.currentThread()
					.getContextClassLoader(),
					new Class[] { interfaceClass }, new ReflectInvoker(instance));
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// A target exception reaches the caller wrapped in InvocationTargetException, since it
			// is rethrown here as is.
			return method.invoke(instance, args);
		}

	}
}
