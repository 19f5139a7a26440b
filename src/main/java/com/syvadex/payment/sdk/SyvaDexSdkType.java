package com.syvadex.payment.sdk;

/**
 * The action a GATT outcome belongs to: a connect, or a command written and answered by notify.
 */
public enum SyvaDexSdkType {
    CONNECT,
    WRITE_NOTIFY
}
