package com.alrelix.protocol;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip() 이 요청한 만큼 실제로 건너뛰는 InputStream (네트워크 스트림을 BitmapFactory.decodeStream 에
 * 넘길 때 사용).
 */
public class ContentInputStream extends FilterInputStream {

    public ContentInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long total = 0L;
        while (total < n) {
            long skipped = in.skip(n - total);
            if (skipped == 0L) {
                if (read() < 0) {
                    break; // 스트림 끝
                }
                skipped = 1L;
            }
            total += skipped;
        }
        return total;
    }
}
