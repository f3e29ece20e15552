/*
 * Server-side failure type; ThriftServer.start throws it when the serving thread is not running
 * after its startup wait.
 */
package com.weibo.oxeye.server;

import com.weibo.oxeye.OxeyeException;

/**
 * <p>
 * 服务端异常
 * </P>
 */
public class OxeyeServerException extends OxeyeException {
    private static final long serialVersionUID = -7627414997295961659L;

    /**
     * Each constructor only forwards to OxeyeException.
     */
    public OxeyeServerException() {
        super();
    }

    public OxeyeServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public OxeyeServerException(String message) {
        super(message);
    }

    public OxeyeServerException(Throwable cause) {
        super(cause);
    }

}
