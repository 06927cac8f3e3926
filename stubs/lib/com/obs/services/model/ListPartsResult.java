package com.obs.services.model;

import java.util.List;

/**
 * Stand-in (stubs/) for the OBS SDK's list of the parts uploaded so far.
 */
public class ListPartsResult {

    private List<Multipart> multipartList;

    public ListPartsResult(List<Multipart> multipartList) {
        this.multipartList = multipartList;
    }

    public List<Multipart> getMultipartList() {
        return multipartList;
    }
}
