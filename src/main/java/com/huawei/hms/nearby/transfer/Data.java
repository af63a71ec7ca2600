package com.huawei.hms.nearby.transfer;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A piece of data a caller sends with sendData: an id the caller knows it by and a type
 * (1 a file, 2 bytes, 3 a stream).
 */
public class Data {
    private static final int TYPE_STREAM = 3;

    private final long id;
    private final int type;
    private final Stream stream;

    /**
     * Ids of new data. Files and streams carry their id cut to an int, so ids stay positive ints
     * and both sides name the data alike.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(new SecureRandom().nextInt(1 << 30));

    private byte[] bytes;

    private File file;

    private Data(long id, int type, Stream stream) {
        this.id = id;
        this.type = type;
        this.stream = stream;
    }

    /**
     * Wraps a stream as stream data under the given id.
     */
    public static Data fromStream(Stream stream, long id) {
        return new Data(id, TYPE_STREAM, stream);
    }

    /**
     * Bytes data under the given id.
     */
    public static Data fromBytes(byte[] bytes, long id) {
        Data data = new Data(id, 2, null);
        data.bytes = bytes;
        return data;
    }

    /**
     * File data under the given id.
     */
    public static Data fromFile(File file, long id) {
        Data data = new Data(id, 1, null);
        data.file = file;
        return data;
    }

    /**
     * Bytes to send, under a new id.
     */
    public static Data fromBytes(byte[] bytes) {
        return fromBytes(bytes, NEXT_ID.incrementAndGet() & Integer.MAX_VALUE);
    }

    /**
     * A file to send, under a new id; throws when it is not there to read.
     */
    public static Data fromFile(File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        return fromFile(file, NEXT_ID.incrementAndGet() & Integer.MAX_VALUE);
    }

    /**
     * The bytes of bytes data, null for other types.
     */
    public byte[] asBytes() {
        return bytes;
    }

    /**
     * The file of file data, null for other types.
     */
    public File asFile() {
        return file;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * The stream of stream data, null for other types.
     */
    public Stream asStream() {
        return stream;
    }

    /**
     * Stream data: the descriptor it was made from and the input stream read from it.
     */
    public static class Stream {
        private final ParcelFileDescriptor parcelFileDescriptor;
        private final InputStream inputStream;

        private Stream(ParcelFileDescriptor parcelFileDescriptor, InputStream inputStream) {
            this.parcelFileDescriptor = parcelFileDescriptor;
            this.inputStream = inputStream;
        }

        /**
         * A stream reading from the descriptor; a null descriptor gives a stream with no input.
         */
        public static Stream fromParcelFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
            InputStream input = parcelFileDescriptor == null ? null
                    : new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            return new Stream(parcelFileDescriptor, input);
        }

        /**
         * A stream with no descriptor behind it, as a receiver gets it.
         */
        public static Stream fromInputStream(InputStream inputStream) {
            return new Stream(null, inputStream);
        }

        public ParcelFileDescriptor asParcelFileDescriptor() {
            return parcelFileDescriptor;
        }

        public InputStream asInputStream() {
            return inputStream;
        }
    }
}
