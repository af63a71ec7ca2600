/*
 * Builds and reads the start packet of a file transfer. The packet is a type byte 1, a four-byte
 * name length, the name bytes, a type byte 2 and an eight-byte size, in ByteBuffer's default
 * big-endian order. parseStartPacket checks each part, ignores the received name, and returns a
 * target path of the public Downloads folder plus "/Nearby/" plus the given id. It calls
 * ensureDirectory before returning, so the returned path's directory exists. assembleStartPacket
 * writes the same layout.
 */
package com.huawei.hms.nearby;

import android.os.Environment;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * FileData
 */
public class FileData {
    private String fileName;
    private long fileSize;

    private FileData(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    /**
     * parse start packet
     *
     * @param input byte[]
     * @param id long
     * @return FileData
     */
    public static FileData parseStartPacket(byte[] input, long id) {
        Logger.d("FileData", "parseStartPacket(), value.length: " + input.length);
        // The bytes are copied into a buffer and flipped so the reads below start at position 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(input.length);
        byteBuffer.put(input, 0, input.length);
        ((Buffer) byteBuffer).flip();

        String reason = null;
        int fileNameLen;

        // A packet too short for the type and the name length reads as type 0.
        byte fileDataType = input.length < 5 ? 0 : byteBuffer.get();
        if (fileDataType != 1) {
            reason = "fileDataType error: " + fileDataType;
        } else {
            fileNameLen = byteBuffer.getInt();
            // The length is rejected if it is zero, negative, or leaves fewer than the 9 bytes of
            // the size field.
            if (fileNameLen > 0 && fileNameLen <= byteBuffer.remaining() - 9) {
                byte[] fileName = new byte[fileNameLen];
                byteBuffer.get(fileName);
                // The saved file is named by the id, not by the name bytes just read.
                String fileNameStr = String.valueOf(id);
                Logger.d("FileData", "fileNameStr: " + fileNameStr);

                byte fileSizeType = byteBuffer.get();
                if (fileSizeType != 2) {
                    reason = "fileSizeType error: " + fileSizeType;
                } else {
                    long fileSize = byteBuffer.getLong();
                    if (fileSize < 0) {
                        reason = "fileSize error: " + fileSize;
                    } else {
                        Logger.d("FileData", "parseStartPacket(), fileSize: " + fileSize);
                        int leftLen = byteBuffer.remaining();
                        // Any byte after the size field rejects the packet.
                        if (leftLen == 0) {
                            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Nearby/";
                            if (!ensureDirectory(dirPath)) {
                                return null;
                            }

                            String filePath = dirPath + fileNameStr;
                            Logger.d("FileData", "parseStartPacket(), filePath: " + filePath);
                            return new FileData(filePath, fileSize);
                        } else {
                            reason = "leftLen should be 0, but leftLen: " + leftLen;
                        }
                    }
                }
            } else {
                reason = "fileNameLen error: " + fileNameLen;
            }
        }

        Logger.e("FileData", reason);
        return null;
    }

    /**
     * ensureDirectory
     *
     * @param filePath String
     * @return boolean
     */
    public static boolean ensureDirectory(String filePath) {
        // 判断文件夹是否存在
        File file = new File(filePath);
        if (file.exists()) {
            Logger.d("FileData", "storage path exist, dirPath: " + filePath);

            // 判断是否为文件夹
            if (file.isDirectory()) {
                // do nothing
            } else {
                // 如果是个文件，先删除
                Logger.d("FileData", "Found a file with the same name, delete it first");
                if (file.delete()) {
                    Logger.d("FileData", "create folder. dirPath: " + filePath);
                    // 创建文件夹
                    if (file.mkdirs()) {
                        // do nothing
                    } else {
                        Logger.d("FileData", "create folder fail, filePath: " + filePath);
                        return false;
                    }
                } else {
                    Logger.d("FileData", "delete file fail, filePath: " + filePath);
                    return false;
                }
            }
        } else {
            Logger.d("FileData", "storage path not exist, create it. dirPath: " + filePath);
            // 文件夹不存在，创建文件夹
            if (file.mkdirs()) {
                // do nothing
            } else {
                Logger.d("FileData", "folder not exist and create it fail, filePath: " + filePath);
                return false;
            }
        }

        Logger.d("FileData", "folder is ready");
        return true;
    }

    /**
     * assemble start packet
     *
     * @param fileName String
     * @param fileSize long
     * @return byte[]
     */
    public static byte[] assembleStartPacket(String fileName, long fileSize) {
        // The fixed 1024-byte buffer leaves 1010 bytes for the name after the 14 header bytes, so
        // a longer UTF-8 name makes put throw BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);

        Logger.d("FileData", "assembleStartPacket(), fileName: " + fileName);
        byteBuffer.put((byte) 1);
        byte[] fileNameBytes = fileName.getBytes(StandardCharsets.UTF_8);
        byteBuffer.putInt(fileNameBytes.length);
        byteBuffer.put(fileNameBytes);

        Logger.d("FileData", "assembleStartPacket(), fileSize: " + fileSize);
        byteBuffer.put((byte) 2);
        byteBuffer.putLong(fileSize);

        ((Buffer) byteBuffer).flip();
        byte[] writeData = new byte[byteBuffer.remaining()];
        byteBuffer.get(writeData);
        ((Buffer) byteBuffer).clear();

        return writeData;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }
}
