package com.huawei.hms.nearby.transfer;

/**
 * The transfer engine Nearby.getTransferEngine hands out.
 */
public abstract class TransferEngine {
}
