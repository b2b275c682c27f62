package com.melnerio.bellamy.blereader.callback;

public interface UpdateCallback {
    /**
     * @param install  true when the TSM service app is not installed, so the download installs it
     * @param result   true when there is something to download
     */
    void onUpdateResult(boolean install, boolean result);

    void onError(String message);
}
