/*
 * Callback pair: PreEvent before work starts, notifier when it ends.
 */
package com.lorlerix.iptv;

public interface EventNotifier {

    void notifier();

    void PreEvent();
}
