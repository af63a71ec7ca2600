package com.huawei.hms.nearby;

/**
 * A file send as the file task sees it: the FileSession, with its id cut to the int the frames
 * carry.
 */
public class FileMessage {
    private final FileSession session;

    public FileMessage(FileSession session) {
        this.session = session;
    }

    public int getDataId() {
        return (int) session.getDataId();
    }

    public FileDataMessage.FileDataSource getFileInfo() {
        return session.getFileInfo();
    }
}
