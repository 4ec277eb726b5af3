// Stand-in for the chat SDK's file calls, written from the app's callers: uploads keep the bytes on the local
// server, whose public URL (loopback HTTP) serves them; downloads give them back as a stream.
package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBLocalServer;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class QBContent {
    public static void uploadFileTask(File file, boolean publicAccess, String tags, QBEntityCallback<QBFile> callback) {
        byte[] data;
        try {
            data = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            QBLocalServer.error(callback, "Cannot read " + file + ": " + e.getMessage());
            return;
        }
        QBLocalServer.success(callback, QBLocalServer.get().putFile(data));
    }

    public static void downloadFileTask(int fileId, QBEntityCallback<InputStream> callback) {
        byte[] data = QBLocalServer.get().file(fileId);
        if (data == null) {
            QBLocalServer.error(callback, "File not found: " + fileId);
        } else {
            QBLocalServer.success(callback, (InputStream) new ByteArrayInputStream(data));
        }
    }

}
