package com.weibo.oxeye.example;

import com.weibo.oxeye.ClientBase;
import com.weibo.oxeye.DiscoPropertiesLoader;
import com.weibo.oxeye.ServiceAddress;
import com.weibo.oxeye.ServiceInfo;
import com.weibo.oxeye.ServiceType;
import com.weibo.oxeye.client.ThriftPoolClientFactory;
import com.weibo.oxeye.client.thrift.TestProcessor;
import com.weibo.oxeye.client.thrift.TestService;
import com.weibo.oxeye.server.ThriftServer;

import org.apache.thrift.TException;

/**
 * Publishes TestService in disco with ThriftServer, then calls it through ClientBase and through
 * ThriftPoolClientFactory. The disco address comes from disco.properties on the classpath; the
 * service's port is the first argument, 9190 by default.
 */
public class ThriftExample {

    public static void main(String[] args) throws TException {
        ServiceAddress discoAddress = new DiscoPropertiesLoader().getDiscoAddress();
        ServiceInfo serviceInfo = new ServiceInfo("example", ServiceType.THRIFT, "1.0");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9190;

        ThriftServer server = new ThriftServer(discoAddress, serviceInfo,
                new TestService.Processor(new TestProcessor()));
        server.start("localhost", port);

        TestService.Iface client = new ClientBase(discoAddress, serviceInfo).newClient(TestService.Client.class);
        System.out.println("ClientBase: " + client.test("hello"));

        ThriftPoolClientFactory<TestService.Iface> factory = new ThriftPoolClientFactory<TestService.Iface>(
                TestService.Iface.class, serviceInfo, discoAddress, false);
        factory.init();
        System.out.println("ThriftPoolClientFactory: " + factory.getClient().test("hello"));

        server.stop();
        // the disco connections keep reconnecting threads of their own
        System.exit(0);
    }
}
