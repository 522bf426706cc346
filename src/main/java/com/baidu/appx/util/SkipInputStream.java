/*
 * Wraps a stream so skip advances the full n bytes unless the stream ends, falling back to a
 * one-byte read whenever the inner skip moves nothing.
 */
package com.baidu.appx.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkipInputStream extends FilterInputStream {

	public SkipInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long pos = 0;
		while (pos < n) {
			long skipped = in.skip(n - pos);
			if (skipped == 0) {
				int singleByte = read();
				if (singleByte >= 0) {
					skipped = 1;
				} else {
					return pos;
				}
			}
			pos += skipped;
		}
		return pos;
	}

}
