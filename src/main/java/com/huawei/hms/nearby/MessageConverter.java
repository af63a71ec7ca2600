package com.huawei.hms.nearby;

import com.huawei.hms.nearby.transfer.Data;

import java.io.FileNotFoundException;

/**
 * Turns the caller's Data into the FileSession the engine sends.
 */
public final class MessageConverter {
    /** Every send goes at the normal priority; no caller asks for another. */
    static final int NORMAL_PRIORITY = 0;

    private MessageConverter() {
    }

    public static FileSession convert(Data data) {
        FileSession.Source source = null;
        if (data.asStream() != null) {
            source = new FileSession.Source(data.asStream().asInputStream());
        }
        FileSession session = new FileSession(data.getId(), data.getType(), NORMAL_PRIORITY, source);
        session.setBytes(data.asBytes());
        if (data.asFile() != null) {
            try {
                session.setFileInfo(FileDataMessage.FileDataSource.create(data.asFile(), data.asFile().length()));
            } catch (FileNotFoundException e) {
                Logger.error("MessageConverter", "file to send not found.");
            }
        }
        return session;
    }
}
