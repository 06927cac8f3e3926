package com.obs.services.internal;

/**
 * Stand-in (stubs/) for the OBS SDK's constants.
 */
public class Constants {

    public static final String DEFAULT_ENCODING = "UTF-8";
}
