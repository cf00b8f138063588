/* Stand-in for the AWS SDK's AmazonClientException: an unchecked error raised on the client side. */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
