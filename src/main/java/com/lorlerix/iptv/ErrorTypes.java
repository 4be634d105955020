/*
 * Seven constants naming error kinds, from JSON through REGISTER.
 */
package com.lorlerix.iptv;

public enum ErrorTypes {
    JSON,
    NULLDATA,
    API,
    DATE,
    INACTIVE,
    EXPIRE,
    REGISTER
}
