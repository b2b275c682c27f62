package com.melnerio.bellamy.blereader.callback;

public interface UpdateCallback {
    /**
     * @param fromHttp true when the TSM service app is not installed, so the download installs it
     * @param result   true when there is something to download
     */
    void onUpdateResult(boolean fromHttp, boolean result);

    void onError(String message);
}
