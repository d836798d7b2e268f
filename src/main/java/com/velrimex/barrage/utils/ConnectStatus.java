/*
 * Lists six connection states; no transitions between them are defined here.
 */
package com.velrimex.barrage.utils;

public enum ConnectStatus {
    Connecting, Open, Closing, Closed, READING, END
}
