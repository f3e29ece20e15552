/*
 * Reads the disco server host and port from a disco.properties resource on the class path, falling
 * back to built-in defaults for any missing or unusable value. The constructor loads the file once
 * into a Properties object, and getDiscoAddress reads it through two typed lookups. A missing file
 * or a read error is only logged, so the loader still yields the default address.
 */
package com.weibo.oxeye;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loader for loading the disco.properties 
 */
public class DiscoPropertiesLoader {
    private static final Logger log = LoggerFactory.getLogger(DiscoPropertiesLoader.class);

    public static final String DISCO_PROPERTIES_FILE = "disco.properties";
    public static final String DISCO_SERVER_HOST_KEY = "disco.server.host";
    public static final String DISCO_SERVER_PORT_KEY = "disco.server.port";
    public static final String DEFAULT_DISCO_SERVER_HOST = "disco.service.example";
    public static final int DEFAULT_DISCO_SERVER_PORT = 9999;
    private Properties prop = new Properties();
    
    public DiscoPropertiesLoader(){
        // Looked up through the class loader, so the name is resolved from the root of the class
        // path.
        URL url = DiscoPropertiesLoader.class.getClassLoader().getResource(DISCO_PROPERTIES_FILE);
        if(url == null){
            log.warn("can not find properties file:" + DISCO_PROPERTIES_FILE);
        }else{
            log.info("load properties from:" + url.toString());
            try {
                InputStream in = url.openStream();
                try {
                    prop.load(in);
                } finally {
                    // Closed in finally so the stream is released even when load throws.
                    in.close();
                }
            } catch (IOException e) {
                log.error("load disco properties error:" + e.getMessage());
            }
        }
    }
    
    public ServiceAddress getDiscoAddress(){
        String host = getProperty(DISCO_SERVER_HOST_KEY, DEFAULT_DISCO_SERVER_HOST);
        int port = getProperty(DISCO_SERVER_PORT_KEY, DEFAULT_DISCO_SERVER_PORT);
        return new ServiceAddress(host, port);
    }
    
    private int getProperty(String key, int defaultValue){
        String value = prop.getProperty(key);
        if(value == null){
            return defaultValue;
        }
        // A value that does not parse falls back too, so "99x" gives port 9999.
        return NumberUtils.toInt(value, defaultValue);
    }
    
    private String getProperty(String key, String defaultValue){
      String value = prop.getProperty(key);
      if(value == null){
          return defaultValue;
      }
      return value;
    }
    
}
