package com.milelix.shoebox.net;

import b.c;
import b.d;
import b.g;
import b.l;
import b.r;

import java.io.IOException;

import okhttp3.t;
import okhttp3.z;

/**
 * Wraps another body and reports bytes written to a listener, throttled by elapsed time.
 */
public final class ProgressRequestBody extends z {

    HttpRequests.ProgressListener listener;
    z requestBody;

    public ProgressRequestBody(z body, HttpRequests.ProgressListener listener) {
        this.listener = listener;
        this.requestBody = body;
    }

    @Override
    public t a() {
        return requestBody.a();
    }

    @Override
    public long b() {
        return requestBody.b();
    }

    @Override
    public void a(d sink) {
        try {
            // Flushing pushes buffered data through the counting sink before this call returns.
            d bufferedSink = l.a(new CountingSink(sink));
            requestBody.a(bufferedSink);
            bufferedSink.flush();
        } catch (IOException e) {
            // Write errors are logged, not rethrown.
            AppUtils.logException(e);
        }
    }

    protected final class CountingSink extends g {

        private final long nearEndIntervalMillis = 30;
        private final long defaultIntervalMillis = 60;
        private long bytesWritten = 0;
        private long lastReportTime = 0;

        CountingSink(r delegate) {
            super(delegate);
        }

        @Override
        public void a_(c source, long byteCount) {
            super.a_(source, byteCount);
            bytesWritten += byteCount;

            // Percentage of requestBody.b(), e.g. 9,600 of 10,000 gives 96.
            int progress = (int) ((bytesWritten * 100) / requestBody.b());

            long interval;

            // At 100 the interval is 0, so the final update is always reported. From 95 upward
            // reports come at most every 30 ms; below that, every 60 ms.
            if (progress == 100) {
                interval = 0;
            } else {
                interval = progress >= 95 ? nearEndIntervalMillis : defaultIntervalMillis;
            }

            long currentTime = System.currentTimeMillis();
            if (currentTime >= lastReportTime + interval) {
                lastReportTime = currentTime;
                listener.onProgress(bytesWritten, requestBody.b());
            }
        }

    }
}
