/*
 * Holds ak, sk, the project ID and endpoint for the VOD service, plus an optional token. It also
 * keeps a shared table from upper-case file type names to MIME content types. validate checks the
 * four required fields in order and throws a ValidatorException naming the first one that is null
 * or empty; the token is not checked. The static lookups map a file type to its content type for
 * uploads.
 */
package com.huawei.upload.vod.client;

import com.huawei.upload.common.exception.ValidatorException;
import com.huawei.upload.common.util.ErrorEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VodConfig {

    private String ak;

    private String sk;

    private String projectId;

    private String endPoint;

    private String token;

    /**
     * Keys are upper-case and HashMap lookups are case-sensitive, so "mp4" finds nothing while
     * "MP4" gives video/mp4.
     */
    public static Map<String, String> contentTypeMap = new HashMap<>();

    static {
        contentTypeMap.put("MP4", "video/mp4");
        contentTypeMap.put("MOV", "video/quicktime");
        contentTypeMap.put("MXF", "application/mxf");
        contentTypeMap.put("TS", "video/mp2t");
        contentTypeMap.put("MPG", "video/mpeg");
        contentTypeMap.put("JPG", "image/jpeg");
        contentTypeMap.put("PNG", "image/png");
        contentTypeMap.put("OTHER", "application/octet-stream");
    }

    /**
     * A null type maps to the generic binary type, but any type not in the table returns null;
     * FileMeta's four-argument constructor then falls back to that same binary type.
     */
    public static String getVideoContentType(String fileType) {
        if (null == fileType) {
            return contentTypeMap.get("OTHER");
        }
        return contentTypeMap.get(fileType);
    }

    /**
     * Same lookup over the same table as the video method, so a cover type of "MP4" also resolves.
     */
    public static String getCoverContentType(String coverType) {
        if (null == coverType) {
            return contentTypeMap.get("OTHER");
        }
        return contentTypeMap.get(coverType);
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    /**
     * Same scheme handling as in ObsConfig; endPoint must already be set, which validate requires.
     */
    public String getRequestUrl() {
        if (!endPoint.startsWith("http")) {
            return "https://" + endPoint;
        } else {
            return endPoint;
        }
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void validate() {
        if (StringUtils.isEmpty(ak)) {
            throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Please configure your AK !");
        }
        if (StringUtils.isEmpty(sk)) {
            throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Please configure your SK");
        }
        if (StringUtils.isEmpty(projectId)) {
            throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Please configure your projectId");
        }

        if (StringUtils.isEmpty(endPoint)) {
            throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Please configure the endPoint of MTS");
        }
    }
}
