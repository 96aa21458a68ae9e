package com.obvizo.v2.core.common.utils.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The status and the body of an HTTP answer; status -1 when no answer came.
 */
public class HttpResult {

    private final int mStatus;
    private final String mBody;

    public HttpResult(int status, String body) {
        mStatus = status;
        mBody = body;
    }

    public boolean is2XX() {
        return mStatus >= 200 && mStatus < 300;
    }

    public InputStream getDownloadStream() {
        return new ByteArrayInputStream(mBody.getBytes(StandardCharsets.UTF_8));
    }
}
