/*
 * Runs the single consumer loop for an IoChannel. It takes TLV frames from the channel's queue,
 * passes each through MessageFilter to the handler registered for its type, and acknowledges every
 * non-ack frame while the channel is open.
 */
package com.huawei.hms.nearby;

class IoChannelDispatchTask implements Runnable {
    final IoChannel owner;

    IoChannelDispatchTask(IoChannel ioChannel) {
        this.owner = ioChannel;
    }

    private static void handleUncaughtException(Thread t, Throwable e) {
        Logger.error("IoChannel", e.getMessage());
        CrashReporter.report("IoChannel" + t.getName(), StackTraceUtils.getStackTrace(e));
    }

    @Override
    public void run() {
        Logger.debug("IoChannel", "start IoChannel DispatchThread");
        Thread.currentThread().setName("DispatchTask");
        // Replaces the process-wide default uncaught-exception handler, so uncaught errors on any
        // thread without its own handler are logged and reported with "IoChannel" plus that
        // thread's name.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            handleUncaughtException(t, e);
        });

        // Cancellation is checked only between frames; take blocks on an empty queue, so only an
        // interrupt ends a waiting loop.
        while (!owner.dispatchFuture.isCancelled()) {
            Tlv tlv;
            try {
                tlv = owner.queue.take();
            } catch (InterruptedException exception) {
                Logger.error("IoChannel", "dispatch thread is interrupted.");
                return;
            }

            // An invalid frame is acknowledged if the channel is open and then ends the loop for
            // good.
            if (!owner.isTlvValid(tlv)) {
                if (!owner.closed) {
                    owner.ackSender.sendAck(tlv.getSequenceNumber());
                }

                return;
            }

            ChannelHandler handler = owner.handlers.get(tlv.getType());
            // Frames with no handler, or dropped by the filter, are still acknowledged below.
            if (handler != null) {
                Tlv msg = MessageFilter.filter(tlv, owner.ackSender);
                if (msg != null) {
                    handler.handle(msg);
                }
            }

            // acknowledgement messages are not acknowledged themselves
            if (!tlv.isAckMessage() && !owner.closed) {
                owner.ackSender.sendAck(tlv.getSequenceNumber());
            }
        }
    }
}
