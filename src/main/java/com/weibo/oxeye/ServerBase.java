/*
 * Serves a thrift processor on a background thread and registers its address with disco as a
 * server. The constructor only builds the disco facade; tryRegister checks the host, stores port
 * and processor, starts serving, sets the address and then connects to disco. Registration is sent
 * from onConnected, so it follows each connection this listener is told about.
 */
package com.weibo.oxeye;

import com.weibo.oxeye.disco.AppInfo;
import com.weibo.oxeye.protocol.ConnectionListener;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

public class ServerBase implements ConnectionListener{
 
    private AbstractService service;
    private AppInfo appInfo = new AppInfo();
    /**
     * Static, so one value is shared by every instance; it sets the pool's minimum worker threads.
     */
    private static int threadNumber=128;
    private TProcessor processor= null;
    private int port;
    
    public ServerBase(ServiceAddress discoAddress, ServiceInfo info){
      appInfo.setServiceInfo(info);  
      appInfo.setType(AppInfo.Type.SERVER);
      
      // connect to disco
      service = new ServiceBase(discoAddress, appInfo);
    }
     
    /**
     * Resolves the name by lookup; on failure tryRegister stops before any thread starts.
     */
    private void checkHost(String host){
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            System.err.println("DiscoServiceServer: can't resolve hostname: " + host + ", please check it.");
            throw new RuntimeException();
        }
    }
    
    /**
     * serve() blocks, so it runs on its own non-daemon thread; a TTransportException, such as a
     * busy port, is only printed and the thread ends.
     */
    private void start(){
        Runnable serve = new Runnable() {
            public void run() {
                try {
                    TServerTransport serverTransport = new TServerSocket(port);
                    TServer server = new TThreadPoolServer(
                            new TThreadPoolServer.Args(serverTransport).processor(processor).minWorkerThreads(threadNumber));
                    
                    server.serve();
                } catch (TTransportException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(serve).start();
    }
    
    public void tryRegister(String host, int port, TProcessor processor){
        checkHost(host);
        // Set before start(), because the serving thread reads port and processor.
        this.port = port;
        this.processor = processor;
        
        start();
        ServiceAddress addr = new ServiceAddress(host, port);
        // register to disco
        appInfo.setAddress(addr);
        // Added before service.start() so the first connection already triggers register.
        service.addConnectionListener(this);
        service.start();
    }

    @Override
    public void onClose() {}

    @Override
    public void onConnected() {
        service.register(appInfo);
    }
}
