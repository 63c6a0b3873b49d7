package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

/**
 * A stored transfer entry as the store reads it. Downloads reuse it with the destination path as
 * source path, the body's ETag in place of the upload id and a modification time of 0.
 */
public class UploaderInfoImpl implements KiiRTransferInfo {

    public KiiRTransferStatus status;
    private long completedSizeInBytes;
    private long totalSizeInBytes;
    private long fileModifiedTime;
    private String sourceFilePath;
    private String uploadId;

    public UploaderInfoImpl(KiiRTransferStatus status, long completedSizeInBytes,
            long totalSizeInBytes, long fileModifiedTime, String sourceFilePath, String uploadId) {
        this.status = status;
        this.completedSizeInBytes = completedSizeInBytes;
        this.totalSizeInBytes = totalSizeInBytes;
        this.fileModifiedTime = fileModifiedTime;
        this.sourceFilePath = sourceFilePath;
        this.uploadId = uploadId;
    }

    @Override
    public KiiRTransferStatus getStatus() {
        return status;
    }

    @Override
    public long getCompletedSizeInBytes() {
        return completedSizeInBytes;
    }

    @Override
    public long getTotalSizeInBytes() {
        return totalSizeInBytes;
    }

    long getFileModifiedTime() {
        return fileModifiedTime;
    }

    String getSourceFilePath() {
        return sourceFilePath;
    }

    String getUploadId() {
        return uploadId;
    }
}
