/*
 * Holds one error for the app's error listener as a code paired with its text. The code-only
 * constructor takes the text from the code's memo, and the text-only one sets the code to the
 * unknown value.
 */
package com.syvadex.payment.sdk;

/**
 * An error reported to the app: its code and a message. A plain message carries ERROR_CODE_UNKNOW.
 */
public class BoxError {

    private SyvaDexSdkErrorCode errorCode;
    private String errorMessage;

    public BoxError(SyvaDexSdkErrorCode errorCode) {
        this.errorCode = errorCode;
        this.errorMessage = errorCode.getMemo();
    }

    /**
     * getErrorCode on such an error gives ERROR_CODE_UNKNOW, whatever the message says.
     */
    public BoxError(String errorMessage) {
        this.errorCode = SyvaDexSdkErrorCode.ERROR_CODE_UNKNOW;
        this.errorMessage = errorMessage;
    }

    public SyvaDexSdkErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "BoxError{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
