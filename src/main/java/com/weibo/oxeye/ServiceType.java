package com.weibo.oxeye;

/**
 * Define the service types supported in disco
 */

public enum ServiceType {
  /**
   * Service kinds known to disco. ClientBase and ServerBase speak thrift only.
   */
  THRIFT,RMI,TCP;
}
