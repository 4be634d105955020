/*
 * Read-only contract for an item's identity, display text, imagery and channel number.
 */
package com.lorlerix.iptv;

public interface IValueObjects {
    int getID();
    String getLabel();
    String getMessage();
    String getEPG();
    String getThumbnail();
    int getChannelNo();
}
