package com.dev.downloader.constant;

/**
 * Values of the job's [type] and of the type read from a file's url.
 */
public enum DownloadType {
    Other("other"),
    List("list"),
    Update("update"),
    Patch("patch"),
    Gdl("gdl"),
    Gph("gph"),
    Gsf("gsf");

    public final String value;

    DownloadType(String value) {
        this.value = value;
    }
}
