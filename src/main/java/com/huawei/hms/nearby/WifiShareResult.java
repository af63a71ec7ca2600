/*
 * Wraps a status code with either an Intent or a message, the other left null. It counts as
 * success only for code 1212.
 */
package com.huawei.hms.nearby;

import android.content.Intent;

/**
 * WifiShareResult
 */
public class WifiShareResult {
    private int code;

    private Intent intent;

    private String message;

    /**
     * message stays null with this constructor.
     */
    public WifiShareResult(int statusCode, Intent data) {
        code = statusCode;
        intent = data;
    }

    /**
     * intent stays null with this constructor, so getIntent returns null.
     */
    public WifiShareResult(int statusCode, String message) {
        code = statusCode;
        this.message = message;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isSuccess() {
        return code == 1212;
    }
}
