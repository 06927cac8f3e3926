/*
 * Request base: subclasses define validate(); toString() renders the object as JSON through one
 * shared Gson.
 */
package com.huawei.upload.vod.model;

import com.google.gson.Gson;

public abstract class BaseRequest {
    private static Gson gson = new Gson();

    public abstract void validate();

    @Override
    public String toString() {
        return gson.toJson(this);
    }
}
