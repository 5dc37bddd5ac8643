/*
 * Application error that passes its message straight to BaseException.
 */
package app.error;

import errors.BaseException;

public class AppException extends BaseException {

    public AppException(String errorMessage) {
        super(errorMessage);
    }
}
