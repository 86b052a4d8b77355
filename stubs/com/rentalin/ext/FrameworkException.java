// Stand-in for the host framework's checked exception.
package com.rentalin.ext;

public class FrameworkException extends Exception {
    public FrameworkException(String message) {
        super(message);
    }
}
