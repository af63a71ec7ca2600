package com.huawei.hms.nearby;

/**
 * What a pipeline tells its user. The pipelines call onConnected (a pipeline made from an accepted
 * socket), onSocketReady (their connect succeeded) and onFinished (a connect failed with a negative
 * code, or the link ended); these arrive at the user as onPipelineConnected,
 * onPipelineConnectFailed and onPipelineDisconnected, which a subclass overrides.
 */
public class PipelineCallback {
    public void onConnected() {
        onPipelineConnected();
    }

    public void onSocketReady() {
        onPipelineConnected();
    }

    /**
     * A negative code means the connect failed; any other code means a connected link ended.
     */
    public void onFinished(int code) {
        if (code < 0) {
            onPipelineConnectFailed(code);
        } else {
            onPipelineDisconnected();
        }
    }

    public void onPipelineConnected() {
    }

    public void onPipelineDisconnected() {
    }

    public void onPipelineConnectFailed(int errorCode) {
    }
}
