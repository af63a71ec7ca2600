package com.huawei.hms.nearby;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One link to a peer (a TCP socket over Wi-Fi or an RFCOMM socket over Bluetooth) as a pair of
 * streams. setCallback starts connecting a pipeline that is not connected yet; the callback hears
 * how that went.
 */
public interface ConnectionPipeline {
    /**
     * 4 for Wi-Fi, 2 for Bluetooth BR.
     */
    byte getMediumType();

    /**
     * How many bytes one write of this medium should carry; 0 while there is no socket.
     */
    int getBufferSize();

    void setCallback(PipelineCallback listener);

    /**
     * Tells the callback that an already connected pipeline is ready.
     */
    void onConnected();

    boolean isSecure();

    OutputStream getOutputStream();

    InputStream getInputStream();

    void close();
}
