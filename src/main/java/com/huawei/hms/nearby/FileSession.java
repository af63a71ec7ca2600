package com.huawei.hms.nearby;

import java.io.InputStream;

/**
 * The engine's form of one piece of data to send, made by MessageConverter from the caller's
 * Data: its id, type, send priority and, for a stream, where its bytes come from.
 */
public class FileSession {
    private final long dataId;
    private final int type;
    private final int priority;
    private final Source source;

    private byte[] bytes;

    private FileDataMessage.FileDataSource fileInfo;

    FileSession(long dataId, int type, int priority, Source source) {
        this.dataId = dataId;
        this.type = type;
        this.priority = priority;
        this.source = source;
    }

    public long getDataId() {
        return dataId;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Stream packets carry the data id cut to an int.
     */
    public int getStreamId() {
        return (int) dataId;
    }

    public Source getSource() {
        return source;
    }

    /**
     * The bytes of bytes data, null for other types.
     */
    public byte[] getBytes() {
        return bytes;
    }

    void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The file of file data and its size, null for other types.
     */
    public FileDataMessage.FileDataSource getFileInfo() {
        return fileInfo;
    }

    void setFileInfo(FileDataMessage.FileDataSource fileInfo) {
        this.fileInfo = fileInfo;
    }

    /**
     * Where a stream's bytes are read from.
     */
    public static class Source {
        private final InputStream inputStream;

        Source(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream openStream() {
            return inputStream;
        }
    }
}
