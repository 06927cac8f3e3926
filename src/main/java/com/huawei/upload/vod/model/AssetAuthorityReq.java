/*
 * Builds and checks the parameters of a request for temporary authority over one multipart-upload
 * step on an object in a bucket. Fields come from a map of snake_case keys or from setters.
 * validate() upper-cases http_verb, range-checks part_number and picks the operation type from the
 * verb and which fields are present. buildQueryMap() runs validate() and writes the non-empty
 * fields back under the same keys. Because validate() changes httpVerb, partNumber and type, call
 * it, or buildQueryMap(), before reading getType().
 */
package com.huawei.upload.vod.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.upload.common.exception.ValidatorException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AssetAuthorityReq extends BaseRequest {
   /**
    * One of the five operation constants below, assigned only by validate(); it stays 0 until
    * then.
    */
   private int type;
   @SerializedName("http_verb")
   private String httpVerb;
   @SerializedName("content_md5")
   private String contentMd5;
   @SerializedName("content_type")
   private String contentType;
   @SerializedName("upload_id")
   private String uploadId;
   @SerializedName("bucket")
   private String bucketName;
   @SerializedName("object_key")
   private String objectKey;
   @SerializedName("part_number")
   private int partNumber=Integer.MIN_VALUE;

   public static final int INITIATE_MULTIPART_UPLOAD = 1;

   public static final int UPLOAD_PART = 2;

   public static final int COMPLETE_MULTIPART_UPLOAD = 3;

   public static final int LIST_MULTIPART_UPLOAD = 4;

   public static final int LIST_PARTS = 5;

   public AssetAuthorityReq() {

   }

   /**
    * A key missing from the map leaves its field null; a null map is reported through
    * ValidatorException.
    */
   public AssetAuthorityReq(Map<String, String> paras) {
      if (paras == null) {
         ValidatorException.throwsException("Request is invalidate");
      }
      this.httpVerb = paras.getOrDefault("http_verb", null);
      this.contentMd5 = paras.getOrDefault("content_md5", null);
      this.contentType = paras.getOrDefault("content_type", null);
      this.uploadId = paras.getOrDefault("upload_id", null);
      this.bucketName = paras.getOrDefault("bucket", null);
      this.objectKey = paras.getOrDefault("object_key", null);
      try {
         // An absent part_number keeps the Integer.MIN_VALUE "not given"
         // marker; non-numeric text is rejected.
         this.partNumber = Integer
               .parseInt(paras.getOrDefault("part_number", String.valueOf(Integer.MIN_VALUE)));
      } catch (NumberFormatException e) {
         ValidatorException.throwsException("part_number is invalidate");
      }
   }

   public String getHttpVerb() {
      return httpVerb;
   }

   public void setHttpVerb(String httpVerb) {
      this.httpVerb = httpVerb;
   }

   public String getContentMd5() {
      return contentMd5;
   }

   public void setContentMd5(String contentMd5) {
      this.contentMd5 = contentMd5;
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

   public int getPartNumber() {
      return partNumber;
   }

   public void setPartNumber(int partNumber) {
      this.partNumber = partNumber;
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

   @Override
   public void validate() {
      if (StringUtils.isEmpty(this.httpVerb)) {
         ValidatorException.throwsException("http_verb is invalidate");
      }
      // Upper-casing lets "put" or "Post" match the upper-case cases of the switch below.
      this.httpVerb = this.httpVerb.toUpperCase();
      if (StringUtils.isEmpty(this.bucketName)) {
         ValidatorException.throwsException("bucket_name is invalidate");
      }
      // Only a given part_number is range-checked; 0, left by an earlier validate() or set through
      // the setter, passes here but is refused for PUT below.
      if (partNumber != Integer.MIN_VALUE && partNumber != 0 && (partNumber < 1
            || partNumber > 10000)) {
         ValidatorException.throwsException("part_number is invalidate");
      }
      if(partNumber == Integer.MIN_VALUE){
         this.partNumber=0;
      }
      // POST with upload_id gives COMPLETE (3); POST without it gives INITIATE (1) and needs
      // content_type. GET without object_key gives LIST_MULTIPART_UPLOAD (4); GET with it gives
      // LIST_PARTS (5) and needs upload_id. PUT gives UPLOAD_PART (2).
      switch (this.httpVerb) {
         case "POST":
            if (!StringUtils.isEmpty(this.uploadId)) {
               this.type=COMPLETE_MULTIPART_UPLOAD;
            } else {
               this.type=INITIATE_MULTIPART_UPLOAD;
               if (StringUtils.isEmpty(this.contentType)) {
                  ValidatorException.throwsException("content_type is invalidate");
               }
            }
            if(StringUtils.isEmpty(this.objectKey)){
               ValidatorException.throwsException("object_key is invalidate");
            }
            break;
         case "GET":
            if(StringUtils.isEmpty(this.objectKey)){
               this.type=LIST_MULTIPART_UPLOAD;
            } else {
               this.type=LIST_PARTS;
               if(StringUtils.isEmpty(this.uploadId)){
                  ValidatorException.throwsException("upload_id is invalidate");
               }
            }
            break;
         case "PUT":
            this.type=UPLOAD_PART;
            if (StringUtils.isEmpty(this.contentMd5)) {
               ValidatorException.throwsException("content_md5 is invalidate");
            }
            if(StringUtils.isEmpty(this.uploadId)){
               ValidatorException.throwsException("upload_id is invalidate");
            }
            if(partNumber==0){
               ValidatorException.throwsException("part_number is invalidate");
            }
            if(StringUtils.isEmpty(this.objectKey)){
               ValidatorException.throwsException("object_key is invalidate");
            }
            break;
         default:
            // Any other verb, for example DELETE, ends here.
            ValidatorException.throwsException("http_verb can only be PUT、GET、POST！");
      }
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   /**
    * validate() runs first, so the map carries the upper-cased verb and the normalized part
    * number. Example: verb "put" with part 3 gives http_verb "PUT" and part_number "3".
    */
   public Map<String, String> buildQueryMap() {
      this.validate();
      Map<String, String> paras = new HashMap<>();
      paras.put("http_verb", this.httpVerb);
      if (!StringUtils.isEmpty(this.contentMd5)) {
         paras.put("content_md5", this.contentMd5);
      }
      if (!StringUtils.isEmpty(this.contentType)) {
         paras.put("content_type", this.contentType);
      }
      if (!StringUtils.isEmpty(this.uploadId)) {
         paras.put("upload_id", this.uploadId);
      }
      // bucket and http_verb are always written; the other string keys appear only when non-empty.
      paras.put("bucket", this.bucketName);
      if (!StringUtils.isEmpty(this.objectKey)) {
         paras.put("object_key", this.objectKey);
      }
      // 0, the normalized "not given" value, is left out of the map.
      if(this.partNumber!=0){
         paras.put("part_number", this.partNumber + "");
      }
      return paras;
   }
}
