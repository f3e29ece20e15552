/*
 * Unchecked exception for failures here, such as a non-thrift client class; each constructor
 * passes its message or cause straight to RuntimeException.
 */
package com.weibo.oxeye;

public class OxeyeException extends RuntimeException{

    private static final long serialVersionUID = 5593642963131020503L;

    public OxeyeException(){
        super();
    }
    
    public OxeyeException(String message, Throwable cause) {
        super(message, cause);
    }

    public OxeyeException(String message) {
        super(message);
    }

    public OxeyeException(Throwable cause) {
        super(cause);
    }
    
    
    
}
