/*
 * Base of this package's client exceptions, adding nothing to OxeyeException beyond the same four
 * constructor forms.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.OxeyeException;

public class OxeyeClientException extends OxeyeException {

    private static final long serialVersionUID = 449663522152074416L;

    public OxeyeClientException() {
        super();
    }

    public OxeyeClientException(String msg, Throwable exp) {
        super(msg, exp);
    }

    public OxeyeClientException(String msg) {
        super(msg);
    }

    public OxeyeClientException(Throwable exp) {
        super(exp);
    }

}
