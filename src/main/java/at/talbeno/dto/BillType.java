/*
 * Maps bill type codes to enum constants and back. toInt returns the code each constant was built
 * with, and fromInt turns 0, 1 and 2 into AT, EU and THIRD.
 */
package at.talbeno.dto;

public enum BillType  {
    UNKNOWN(-1),
    AT(0),
    EU(1),
    THIRD(2);

    private final int value;

    private BillType(int value) {
        this.value = value;
    }
    public int toInt() {
        return value;
    }

    /**
     * Any other code, including -1, comes back as UNKNOWN, so UNKNOWN round-trips through toInt
     * and fromInt.
     */
    public static BillType fromInt(int val) {
        BillType ret;
        switch(val) {
            case 0:
                ret = BillType.AT;
                break;
            case 1:
                ret = BillType.EU;
                break;
            case 2:
                ret = BillType.THIRD;
                break;
            default:
                ret = BillType.UNKNOWN;
        }
        return ret;
    }
}
