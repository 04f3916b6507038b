/*
 * Integer identifiers grouped by module under short comment headings, each module taking its own
 * band of values: auth uses 1xx, friend 2xx, webview 3xx, push 4xx, notice 5xx, tools 6xx,
 * analytics 7xx, compliance 9xx, and later modules whole hundreds from 1101 up. Every constant
 * shown has a distinct value, so a single int can name both the module and the event within it.
 */
package com.fenvitix.core;

/**
 * When adding an identifier, pick a value inside its module's band that no other constant uses;
 * values are not contiguous (auth skips from 108 to 111).
 */
public class INTLObserverID {

    //auth
    public static final int INTL_OBSERVER_ID_AUTH_RESULT = 101;
    public static final int INTL_OBSERVER_ID_AUTH_BASE_RESULT = 102;
    public static final int INTL_OBSERVER_ID_AUTH_REALNAME=103;
    public static final int INTL_OBSERVER_ID_AUTH_WAKE_UP = 104;
    public static final int INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN= 105;
    public static final int INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN= 106;
    public static final int INTL_OBSERVER_ID_AUTH_ACCOUNT_RESULT= 107;
    public static final int INTL_OBSERVER_ID_AUTH_ID_TOKEN_RESULT= 108;
    public static final int INTL_OBSERVER_ID_AUTH_PLUGIN_WEBVIEW_RESULT= 111;
    //friend
    public static final int INTL_OBSERVER_ID_FRIEND_BASE_RESULT = 201;
    public static final int INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT = 202;
    //push
    public static final int INTL_OBSERVER_ID_PUSH_BASE_RESULT = 401;
    public static final int INTL_OBSERVER_ID_PUSH_RECEIVE_NOTIFICATION_RESULT = 402;
    //webview
    public static final int INTL_OBSERVER_ID_WEBVIEW_RESULT= 301;
    public static final int INTL_OBSERVER_ID_WEBVIEW_JS_SHARE= 302;
    public static final int INTL_OBSERVER_ID_WEBVIEW_TOOLBAR_SHARE= 304;
    public static final int INTL_OBSERVER_ID_WEBVIEW_SHARE= 305;
    //notice
    public static final int INTL_OBSERVER_ID_NOTICE_RESULT= 501;
    //tools
    public static final int INTL_OBSERVER_ID_TOOLS_RESULT= 601;
    //analytics
    public static final int INTL_OBSERVER_ID_ANALYTICS_CRASH_EXTRA_MESSAGE= 701;
    /**
     * Device level sits in the analytics 7xx band although its name carries no analytics prefix.
     */
    public static final int INTL_OBSERVER_ID_DEVICE_LEVEL= 703;
    //compliance
    public static final int INTL_OBSERVER_ID_COMPLIANCE_RESULT= 901;
    public static final int INTL_OBSERVER_ID_COMPLIANCE_CREDITCARD_CHECKOUT= 902;
    public static final int INTL_OBSERVER_ID_COMPLIANCE_REAL_NAME_RESULT= 903;
    //customer
    public static final int INTL_OBSERVER_ID_CUSTOMER_RESULT= 1101;
    //lbs
    public static final int INTL_OBSERVER_ID_LBS_RESULT= 1201;
    //ext
    public static final int INTL_OBSERVER_ID_EXTEND_RESULT= 1301;
    //dns
    public static final int INTL_OBSERVER_ID_DNS_RESULT= 1401;
    //cutout
    public static final int INTL_OBSERVER_ID_CUTOUT_RESULT= 1501;
    //guild
    public static final int INTL_OBSERVER_ID_GUILD_RESULT= 1901;
    //permission
    public static final int INTL_OBSERVER_ID_PERMISSION_RESULT= 2001;
    /**
     * Listed under the permission heading but given its own 23xx band rather than a 20xx value.
     */
    public static final int INTL_OBSERVER_ID_CROSS_INSTALL_AUTH_DATA = 2301;
}
