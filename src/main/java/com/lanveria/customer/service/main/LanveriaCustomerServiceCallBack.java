package com.lanveria.customer.service.main;

/**
 * What the SDK reports to the host app, set with
 * LanveriaCustomerServiceManager.setLanveriaCustomerServiceCallBack.
 */
public interface LanveriaCustomerServiceCallBack {

    /** code 1: invalid arguments or a failed request; -1: an exception. */
    void onError(int code, String msg);

    /** The server's modules JSON, e.g. {"advise":1,"appeal":0,"report":1,"chat":1,"bot":1}. */
    void onGetDynamicInfo(String modules);

    /** The number of messages waiting for this user. */
    void onGetUnreadMsgNum(int num);
}
