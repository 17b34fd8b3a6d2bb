/*
 * Stand-in for XUpdate (com.xuexiang.xupdate), which no registry reachable here serves: the prompt
 * that XUpdate hands a newer version to. Written from this app's use, not from the library.
 */
package com.xuexiang.xupdate;

public interface IUpdatePrompter {
    void showPrompt(String versionName, String content, String downloadUrl);
}
