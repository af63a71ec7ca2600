package com.huawei.hms.nearby;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends and receives Tlv frames of one connection over its IoChannel for the transfer and Wi-Fi
 * share code. A transfer frame whose payload is longer than one frame carries is sent as
 * fragments, and the fragments received are joined again before a listener sees the frame.
 * Listeners get each frame decoded into the Tlv subclass of its type.
 */
public class TlvChannel implements MessageSender {
    /**
     * The longest payload one transfer frame carries.
     */
    static final int MAX_FRAGMENT = 60 * 1024;

    /**
     * The stream chunk size when the link does not tell one.
     */
    static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    /**
     * Progress reports closer together than this (ms) are held back (see TransferSender).
     */
    static final int REPORT_INTERVAL_MS = 200;

    private final IoChannel ioChannel;

    private final Config config;

    private final Map<String, ByteArrayOutputStream> fragments = new ConcurrentHashMap<>();

    public TlvChannel(IoChannel ioChannel, int bufferSize) {
        this.ioChannel = ioChannel;
        this.config = new Config(bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE, REPORT_INTERVAL_MS);
    }

    @Override
    public boolean send(Tlv tlv, PacketListener listener) {
        return send(tlv, listener, false);
    }

    /**
     * Like send, but the frame goes ahead of the frames still waiting.
     */
    public boolean sendUrgent(Tlv tlv, PacketListener listener) {
        return send(tlv, listener, true);
    }

    private boolean send(Tlv tlv, PacketListener listener, boolean urgent) {
        boolean sent;
        if (tlv instanceof FileTlv && ((FileTlv) tlv).getData().length > MAX_FRAGMENT) {
            sent = sendFragments((FileTlv) tlv, listener);
        } else {
            sent = urgent ? ioChannel.sendUrgent(tlv, listener) : ioChannel.send(tlv, listener);
        }
        // A refused frame is never reported, so its pooled payload goes back here.
        if (!sent && tlv instanceof FileTlv && ((FileTlv) tlv).getChunkBuffer() != null) {
            ((FileTlv) tlv).getChunkBuffer().release(((FileTlv) tlv).getData());
        }
        return sent;
    }

    /**
     * Frames are handled in the order sent, so the last fragment's outcome is the frame's: only
     * it carries the listener, which hears it for the whole frame.
     */
    private boolean sendFragments(final FileTlv tlv, final PacketListener listener) {
        byte[] payload = tlv.getData();
        for (int offset = 0; offset < payload.length; offset += MAX_FRAGMENT) {
            int end = Math.min(payload.length, offset + MAX_FRAGMENT);
            FileTlv fragment = new FileTlv((byte) tlv.getFlag(), tlv.getSessionId(), tlv.getSubType(),
                Arrays.copyOfRange(payload, offset, end));
            PacketListener fragmentListener = null;
            if (end < payload.length) {
                fragment.setFlag();
            } else if (listener != null) {
                fragmentListener = new PacketListener() {
                    @Override
                    public void onResult(Tlv sent, int status) {
                        listener.onResult(tlv, status);
                    }
                };
            }
            if (!ioChannel.send(fragment, fragmentListener)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes out what the link's stream still holds.
     */
    public void flush() {
        OutputStream outputStream = ioChannel.connection.getOutputStream();
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.flush();
        } catch (IOException e) {
            Logger.error("TlvChannel", "flush failed.");
        }
    }

    public Config getConfig() {
        return config;
    }

    public IoChannel getIoChannel() {
        return ioChannel;
    }

    /**
     * The frames of the listener's type go to it from now on.
     */
    public void addListener(final TlvListener listener) {
        ioChannel.registerHandler(listener.getType(), tlv -> {
            Tlv decoded = decode(tlv);
            if (decoded != null) {
                listener.onTlvReceived(decoded);
            }
        });
    }

    public void removeListener(TlvListener listener) {
        ioChannel.unregisterHandler(listener.getType());
    }

    /**
     * The frame as its subclass; null for a fragment that is not the last or a frame not valid.
     */
    private Tlv decode(Tlv tlv) {
        if (tlv.getType() == WifiShareTlv.TYPE) {
            return WifiShareTlv.parse(tlv);
        }
        if (tlv.getType() != FileTlv.TYPE) {
            return tlv;
        }
        FileTlv fileTlv = FileTlv.parse(tlv);
        if (fileTlv == null) {
            return null;
        }
        String key = fileTlv.getFlag() + ":" + ByteUtil.toHexString(fileTlv.getSessionId()) + ":"
            + fileTlv.getSubType();
        ByteArrayOutputStream joined = fragments.get(key);
        if (fileTlv.hasFlag()) {
            if (joined == null) {
                joined = new ByteArrayOutputStream();
                fragments.put(key, joined);
            }
            joined.write(fileTlv.getData(), 0, fileTlv.getData().length);
            return null;
        }
        if (joined == null) {
            return fileTlv;
        }
        fragments.remove(key);
        joined.write(fileTlv.getData(), 0, fileTlv.getData().length);
        return new FileTlv((byte) fileTlv.getFlag(), fileTlv.getSessionId(), fileTlv.getSubType(),
            joined.toByteArray());
    }

    /**
     * The chunk size of the link and the progress report interval.
     */
    public static class Config {
        private final int bufferSize;

        private final int timeout;

        Config(int bufferSize, int timeout) {
            this.bufferSize = bufferSize;
            this.timeout = timeout;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getTimeout() {
            return timeout;
        }
    }
}
