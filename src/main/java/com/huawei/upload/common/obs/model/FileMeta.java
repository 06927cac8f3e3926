/*
 * Describes one local file to be uploaded to a bucket under an object key, and carries the state
 * of its multipart upload: the upload ID, a part number, the ETags of parts already sent and a
 * part count. Both constructors check that the path names an existing file that is not a
 * directory, and throw VodException with the PARAMETER_ILLEGAL code otherwise. A FileMeta
 * therefore always starts out pointing at a real file. The getters and setters let upload code
 * read and update this state between calls.
 */
package com.huawei.upload.common.obs.model;

import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.util.ErrorEnum;
import com.obs.services.model.PartEtag;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileMeta {

    private String fileUrl;

    private String contentType;

    private String uploadId;

    private String bucketName;

    private String objectKey;

    private int partNumber;
    /**
     * 用于存储已上传的分段信息
     */
    private List<PartEtag> partEtags = Collections.synchronizedList(new ArrayList<>());

    private long partCount = 0;

    public FileMeta(String fileUrl, String contentType, String bucketName, String objectKey) {
        this.fileUrl = fileUrl;
        this.contentType = contentType;
        // A null content type falls back to the generic binary type, so a failed content-type
        // lookup can be passed straight in.
        if (null == contentType) {
            this.contentType = "application/octet-stream";
        }
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        // The fields are assigned before this check, but when it throws the caller never receives
        // the object.
        File file = new File(fileUrl);
        if (!file.exists()) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),"File is not exist!");
        }
        if (file.isDirectory()) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),"File is a directory!");
        }
    }

    /**
     * Runs the same file checks as above, with the content type fixed to the generic binary type.
     */
    public FileMeta(String fileUrl, String bucketName, String objectKey) {
        this.fileUrl = fileUrl;
        this.contentType = "application/octet-stream";
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        File file = new File(fileUrl);
        if (!file.exists()) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),"File is not exist!");
        }
        if (file.isDirectory()) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),"File is a directory!");
        }
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    /**
     * Builds the copy through the four-argument constructor, so the file is checked again and the
     * copy throws if the file has since been removed. Only the upload ID and part number carry
     * over; the copy starts with an empty part-ETag list and a part count of zero.
     */
    @Override
    public FileMeta clone() {
        FileMeta fileMeta = new FileMeta(this.fileUrl, this.contentType, this.bucketName, this.objectKey);
        fileMeta.setUploadId(this.uploadId);
        fileMeta.setPartNumber(this.partNumber);
        return fileMeta;
    }

    public List<PartEtag> getPartEtags() {
        return partEtags;
    }

    /**
     * Stores the given list as is, replacing the synchronized list the object started with.
     */
    public void setPartEtags(List<PartEtag> partEtags) {
        this.partEtags = partEtags;
    }

    public long getPartCount() {
        return partCount;
    }

    public void setPartCount(long partCount) {
        this.partCount = partCount;
    }
}
