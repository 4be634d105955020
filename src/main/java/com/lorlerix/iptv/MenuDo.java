/*
 * Serializable marker class with no fields or methods of its own.
 */
package com.lorlerix.iptv;

import java.io.Serializable;

public class MenuDo implements Serializable {
}
