/*
 * Holds the sign_str returned for an asset-authority query and turns it into a parameter map:
 * "&amp;" becomes "&", the string is split on "&", and each pair is split at its first "=".
 */
package com.huawei.upload.vod.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class AssetAuthorityRsp extends BaseResponse {
    @SerializedName("sign_str")
    private String signStr;

    public String getSignStr() {
        return signStr;
    }

    public void setSignStr(String signStr) {
        this.signStr = signStr;
    }
    //这里将服务端返回的签名字符串拆分为键值对
    public Map<String, String> decomposeSignature(){
        // The unescaped text is stored back into signStr.
        this.signStr=this.signStr.replaceAll("&amp;","&");
        String[] subSign= this.signStr.split("&");
        Map<String,String> map = new HashMap<>();
        for (String para:subSign){
            // A limit of 2 keeps any later "=" in the value, so "k=a=b" maps k to "a=b".
            String[] subPara= para.split("=", 2);
            map.put(subPara[0],subPara[1]);
        }
        return map;
    }
}
