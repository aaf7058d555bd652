/*
 * Compresses a byte array into zlib-format deflate data with DeflaterOutputStream and inflates
 * such data back with InflaterInputStream, all in memory. Neither method throws: on any failure
 * each prints a message and returns null, so callers must check for null.
 */
package weblogic.servlet.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * DeflaterOutputStream / InflaterInputStream 을 이용한 압축 및 압축 해제 기능입니다.
 */

public class Compress {

	public byte[] gzip(byte[] byteBuf) {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(baos);

			dos.write(byteBuf, 0, byteBuf.length);
			// finish() writes the remaining compressed data and the trailer into baos, so
			// toByteArray returns a complete stream.
			dos.finish();
			dos.close();

			return baos.toByteArray();
		} catch (Exception e) {
			System.out.println("압축에 실패했습니다.");
			System.out.println(e);
			return null;
		}

	}

	public byte[] gunzip(byte[] byteBuf) {

		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(byteBuf);
			InflaterInputStream iis = new InflaterInputStream(bais);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int size = 0;
			// Inflated output is read in 32 KB chunks until read returns -1, so the result size is
			// not limited by the buffer.
			byte[] out = new byte[32768];

			while ((size = iis.read(out, 0, out.length)) != -1) {
				baos.write(out, 0, size);
			}
			iis.close();

			return baos.toByteArray();

		} catch (Exception e) {
			System.out.println("압축 해제에 실패했습니다.");
			System.out.println(e);
			return null;
		}

	}

}
