/*
 * GZIP-compresses a string's UTF-8 bytes in memory and returns the compressed bytes.
 */
package com.ixnodor.agent.core.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {
	private static String GZIP_ENCODE_UTF_8 = "UTF-8";

	private static final AgentLog log = IxnodorLogger.getLog(CompressUtil.class);

	public static byte[] gzipCompress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes(GZIP_ENCODE_UTF_8));
		} catch (Exception e) {
			log.error("CompressUtil gzipCompress failed :", e);
		} finally {
			// Closing finishes the GZIP stream and writes its trailer, so out is read only after
			// this; if writing failed, the error is logged and whatever bytes exist are returned.
			if (gzip != null) {
				gzip.close();
			}
		}
		return out.toByteArray();
	}
}
