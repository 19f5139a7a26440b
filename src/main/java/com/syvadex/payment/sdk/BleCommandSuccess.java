/*
 * Holds three success flags (read, write and notify) that are set one at a time and cleared
 * together by reset, and answers checks named by a three-character code.
 */
package com.syvadex.payment.sdk;

import java.io.Serializable;

public class BleCommandSuccess implements Serializable {
    
    /**
     * Reading each code from the left, the positions stand for read, write and notify.
     */
    public static final String READ_SUCCESS = "100";
    public static final String WRITE_SUCCESS = "010";
    public static final String NOTIFY_SUCCESS = "001";
    public static final String WRITE_NOTIFY_SUCCESS = "011";
    
    private boolean read = false;
    private boolean write = false;
    private boolean notify = false;
    
    
    public void setNotify(boolean notify) {
        this.notify = notify;
    }
    public void setRead(boolean read) {
        this.read = read;
    }
    public void setWrite(boolean write) {
        this.write = write;
    }

    public void reset() {
        this.read = false;
        this.write = false;
        this.notify = false;
    }
    /**
     * Matches the code exactly: "011" is true only when write and notify are both set, and any
     * other string, null included, yields false.
     */
    public boolean isCommandSuccess(String checkType) {
        if(READ_SUCCESS.equals(checkType)) {
            return read;
        }
        
        if(WRITE_SUCCESS.equals(checkType)) {
            return write;
        }
        
        if(NOTIFY_SUCCESS.equals(checkType)) {
            return notify;
        }

        if(WRITE_NOTIFY_SUCCESS.equals(checkType)) {
            return (notify && write);
        }

        return false;
    }
}
