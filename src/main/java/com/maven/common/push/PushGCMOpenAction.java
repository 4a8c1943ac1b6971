package com.maven.common.push;

/**
 * What tratarOpenPush does: open the pending push URL, or otherwise go on as usual.
 */
public interface PushGCMOpenAction {

    void openUrl(String url);

    void otherwise();
}
