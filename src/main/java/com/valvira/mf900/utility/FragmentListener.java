/*
 * Callbacks the remote pages use to toggle swiping, check the bed link and send tap codes.
 */
package com.valvira.mf900.utility;

public interface FragmentListener {

    void toggleSwipeFeature(boolean onOff);
    boolean isConnectedToBed();
    void sendCommand(int command);
}
