/*
 * Build constants. Gradle generates this class; this Maven build has no Gradle, so it is written
 * by hand with the one field that the code reads.
 */
package com.velrotro.gpms365;

public final class BuildConfig {
    /** Non-empty turns on the agent version URL and the pid query of the index URL. */
    public static final String APPEND_URI_TAG = "";
}
