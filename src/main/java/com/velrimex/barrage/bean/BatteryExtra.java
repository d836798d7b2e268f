/*
 * Pairs an int value with a charging flag. The no-argument constructor leaves them as 0 and false,
 * and the two-argument constructor sets both in one call.
 */
package com.velrimex.barrage.bean;

public class BatteryExtra {

    private int value;
    private boolean isCharge;

    public BatteryExtra() {
    }

    public int getValue() {
        return value;
    }

    public boolean isCharge() {
        return isCharge;
    }

    public void setCharge(boolean charge) {
        isCharge = charge;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public BatteryExtra(int value, boolean isCharge) {
        this.value = value;
        this.isCharge = isCharge;
    }
}
