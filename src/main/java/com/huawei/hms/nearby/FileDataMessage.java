package com.huawei.hms.nearby;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A received transfer item with its id: either bytes (fromBytes) or a file on disk (fromSource).
 */
public class FileDataMessage {
    private final long id;

    private final byte[] payload;

    private final FileDataSource fileData;

    private FileDataMessage(long id, byte[] payload, FileDataSource fileData) {
        this.id = id;
        this.payload = payload;
        this.fileData = fileData;
    }

    public static FileDataMessage fromBytes(byte[] payload, long id) {
        return new FileDataMessage(id, payload, null);
    }

    public static FileDataMessage fromSource(FileDataSource source, long id) {
        return new FileDataMessage(id, null, source);
    }

    /**
     * Bytes received under the message id (the bytes task's name for fromBytes).
     */
    public static FileDataMessage parse(byte[] payload, long messageId) {
        return fromBytes(payload, messageId);
    }

    public Long getId() {
        return id;
    }

    public long getMessageId() {
        return id;
    }

    /**
     * The bytes, null for a file.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * The file, null for bytes.
     */
    public FileDataSource getFileData() {
        return fileData;
    }

    /**
     * How many bytes the message holds.
     */
    public long getSize() {
        return fileData != null ? fileData.getFileSize() : payload.length;
    }

    /**
     * A file on disk and its size.
     */
    public static final class FileDataSource {
        private final File file;

        private final long size;

        private FileDataSource(File file, long size) {
            this.file = file;
            this.size = size;
        }

        /** Throws when the file is not there to read. */
        public static FileDataSource create(File file, long size) throws FileNotFoundException {
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            return new FileDataSource(file, size);
        }

        public File getFile() {
            return file;
        }

        public File getFileName() {
            return file;
        }

        public long getFileSize() {
            return size;
        }
    }
}
