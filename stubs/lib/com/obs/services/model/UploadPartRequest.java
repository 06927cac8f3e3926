/*
 * Bucket and key are fixed at construction; the other fields are set afterwards, and the numbers
 * stay 0 until then.
 */
package com.obs.services.model;

import java.io.File;

/**
 * Stand-in (stubs/) for the OBS SDK's request to upload one part: the slice of partSize bytes at offset of file.
 */
public class UploadPartRequest {

    private String bucketName;

    private String objectKey;

    private String uploadId;

    private int partNumber;

    private File file;

    private long offset;

    private long partSize;

    private boolean attachMd5;

    public UploadPartRequest(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public boolean isAttachMd5() {
        return attachMd5;
    }

    public void setAttachMd5(boolean attachMd5) {
        this.attachMd5 = attachMd5;
    }
}
