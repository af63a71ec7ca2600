/*
 * Runs the read side of an IoChannel on its own thread. It repeatedly passes the connection's
 * input stream and one reusable MAX_FRAME-sized buffer to readFromSocketInputStream until
 * readFuture is cancelled. An IOException or IndexOutOfBoundsException ends the loop. On every
 * exit from the loop the channel is marked not reading, the connection is told reading has
 * finished, and the stream is closed.
 */
package com.huawei.hms.nearby;

import java.io.IOException;
import java.io.InputStream;

class ReceiveTask implements Runnable {

    final IoChannel ioChannel;

    ReceiveTask(IoChannel ioChannel) {
        this.ioChannel = ioChannel;
    }

    private static void handleUncaught(Thread thread, Throwable throwable) {
        Logger.error("IoChannel", throwable.getMessage());
        CrashReporter.report("IoChannel" + thread.getName(),
                StackTraceUtils.getStackTrace(throwable));
    }


    public void run() {
        Logger.debug("IoChannel", "start IoChannel ReadThread");
        Thread.currentThread().setName("ReceiveTask");
        Thread.currentThread().setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            handleUncaught(thread, throwable);
        });

        InputStream inputStream = ioChannel.connection.getInputStream();
        // This return comes before the try, so reading is not cleared and onReadFinished is not
        // called on this path.
        if (inputStream == null) {
            Logger.error("IoChannel", "read thread has started, but InputStream is null");
            return;
        }
        byte[] socketDataBuffer = new byte[IoChannel.MAX_FRAME];
        String errMsg = "packet Length field is invalid.";
        try {
            while (!ioChannel.readFuture.isCancelled()) {
                ioChannel.readFromSocketInputStream(socketDataBuffer, inputStream);
            }
        } catch (IOException e) {
            errMsg = "read thread is interrupted. pipeline close.";
            Logger.error("IoChannel", errMsg);
        } catch (IndexOutOfBoundsException e) {
            Logger.error("IoChannel", errMsg);
        } finally {
            ioChannel.reading = false;
            ioChannel.connection.onReadFinished();
            ioChannel.closeStream(inputStream, "close input stream error");
        }
    }
}
