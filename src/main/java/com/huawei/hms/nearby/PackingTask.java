/*
 * Runs the packing stage of an IoChannel on its own thread. It blocks on packQueue, packs each
 * message through IoChannel.packMessage, and puts each packed task on sendQueue for the sending
 * stage. A task that fails to pack gets a STATUS_FAILED callback and is offered back to taskPool
 * for reuse. The loop ends on a task with a null message, on an interrupt, or when a cancelled
 * packFuture is seen between tasks.
 */
package com.huawei.hms.nearby;

class PackingTask implements Runnable {

    final IoChannel ioChannel;

    PackingTask(IoChannel ioChannel) {
        this.ioChannel = ioChannel;
    }

    private static void handleUncaught(Thread thread, Throwable throwable) {
        Logger.error("IoChannel", throwable.getMessage());
        CrashReporter.report("IoChannel" + thread.getName(),
                StackTraceUtils.getStackTrace(throwable));
    }

    public void run() {
        Logger.debug("IoChannel", "start IoChannel packing thread");
        Thread.currentThread().setName("PackTask");
        // setDefaultUncaughtExceptionHandler is static, so this sets the handler for every thread
        // in the process, not only this one.
        Thread.currentThread().setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            handleUncaught(thread, throwable);
        });

        while (!ioChannel.packFuture.isCancelled()) {
            // Reset on each pass so the log names which blocking call was interrupted: the take
            // here or the put on sendQueue below.
            String errMsg = "pack thread is interrupted.";
            try {
                IoChannel.PacketTask taskWrapper =
                        ioChannel.packQueue.take();
                Tlv message = taskWrapper.getMessage();
                // A task without a message acts as the stop signal for this thread.
                if (message == null) {
                    break;
                }
                if (!ioChannel.packMessage(message, taskWrapper)) {
                    // add to pool
                    if (taskWrapper.callback != null) {
                        taskWrapper.callback.onResult(message, IoChannel.STATUS_FAILED);
                    }
                    // Once the channel is closed, a failed task is dropped instead of pooled; a
                    // full pool only logs a warning.
                    if (!ioChannel.closed &&
                            !ioChannel.taskPool.offer(taskWrapper)) {
                        Logger.warn("IoChannel", "Send task pool is full in start_pack task ");
                    }
                    continue;
                }
                errMsg = "add send task list is interrupted.";
                ioChannel.sendQueue.put(taskWrapper);
            } catch (InterruptedException e) {
                Logger.error("IoChannel", errMsg);
                break;
            }
        }
        Logger.debug("IoChannel", "Exiting packing thread");
    }
}
