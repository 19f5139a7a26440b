/*
 * Groups fixed-size byte buffers, sized by the length constants, with a string id and a timer. The
 * constructor sets only the two timestamp halves and the timer, so the other buffers keep their
 * zero-filled initial arrays.
 */
package com.example.apple1.mylibrary;

public class MyTestClass {

    private final int MAX_ADV_LEN = 21;
    private final int TIMESTAMP_CNT_LEN = 1;
    private final int MAC_ADDR_LEN = 4;
    private final int DEVICE_HWID_LEN = 6;
    private final int CODING_KEY_LEN = 4;
    private final int WORK_MODE_LEN = 2;
    private final int WORK_VALUE_LEN = 2;
    private final int IV_KEY_LEN = 8;

    private byte[]  timestamp_cnt_l = new byte[TIMESTAMP_CNT_LEN];   //low part of timestamp
    private byte[]  timestamp_cnt_h = new byte[TIMESTAMP_CNT_LEN];   //high part of timestamp
    /**
     * Two bytes, which leaves room for one low and one high byte.
     */
    private byte[]  timestamp_cnt = new byte[TIMESTAMP_CNT_LEN*2];    //timestamp
    private byte[]  mac_addr = new byte[MAC_ADDR_LEN];   //mac
    private byte[]  device_hwid = new byte[DEVICE_HWID_LEN];   //device_hwid
    private String uniqueId;
    private byte[]  coding_key = new byte[CODING_KEY_LEN];
    private byte[]  work_mode = new byte[WORK_MODE_LEN];    //work mode
    private byte[]  work_value = new byte[WORK_VALUE_LEN];  //work value
    private int timer;

    /**
     * Stores the caller's arrays by reference, replacing the one-byte arrays from the
     * initializers, so their lengths then follow the arguments.
     */
    public MyTestClass(byte[] param_timestamp_cnt_l, byte[] param_timestamp_cnt_h, int param_timer){
        timestamp_cnt_l = param_timestamp_cnt_l;
        timestamp_cnt_h = param_timestamp_cnt_h;
        timer = param_timer;
    }
}
