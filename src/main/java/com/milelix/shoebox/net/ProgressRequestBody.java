package com.milelix.shoebox.net;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Wraps another body and reports bytes written to a listener, throttled by elapsed time.
 */
public final class ProgressRequestBody extends RequestBody {

    HttpRequests.ProgressListener listener;
    RequestBody requestBody;

    public ProgressRequestBody(RequestBody body, HttpRequests.ProgressListener listener) {
        this.listener = listener;
        this.requestBody = body;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) {
        try {
            // Flushing pushes buffered data through the counting sink before this call returns.
            BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink));
            requestBody.writeTo(bufferedSink);
            bufferedSink.flush();
        } catch (IOException e) {
            // Write errors are logged, then rethrown.
            AppUtils.logException(e);
            ProgressRequestBody.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    protected final class CountingSink extends ForwardingSink {

        private final long nearEndIntervalMillis = 30;
        private final long defaultIntervalMillis = 60;
        private long bytesWritten = 0;
        private long lastReportTime = 0;

        CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;

            // Percentage of requestBody.contentLength(), e.g. 9,600 of 10,000 gives 96.
            int progress = (int) ((bytesWritten * 100) / requestBody.contentLength());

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
                listener.onProgress(bytesWritten, requestBody.contentLength());
            }
        }

    }
}
