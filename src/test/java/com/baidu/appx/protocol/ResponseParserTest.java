/*
 * Checks that ResponseParser accepts a packet only when its 32-byte header, signature and codec
 * agree with the body, and that it reports each refusal as an error code and message. Packets are
 * built by hand: packet lays out the header, encode produces the body for each codec type, and
 * parse runs the parser and asserts its result and error.
 */
package com.baidu.appx.protocol;

import static org.junit.Assert.assertEquals;

import com.baidu.appx.crypto.Md5;
import com.baidu.appx.crypto.ByteUtil;
import com.baidu.appx.crypto.Cipher;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	/** 32-byte header (flags, header code, offset 5, signature of the body) + body. */
	static byte[] packet(int flags, int code, byte[] body) {
		byte[] p = new byte[32 + body.length];
		p[0] = (byte) flags;
		System.arraycopy(ByteUtil.toBytes(code), 0, p, 3, 4);
		p[7] = 5;
		// The signature is the four characters at indexes 5 to 8 of Md5.hexDigest(body), which
		// matches the offset 5 written into byte 7.
		System.arraycopy(Md5.hexDigest(body).substring(5, 9).getBytes(StandardCharsets.US_ASCII), 0, p, 8, 4);
		System.arraycopy(body, 0, p, 32, body.length);
		return p;
	}

	static byte[] encode(int type, String json) throws Exception {
		byte[] plain = json.getBytes(StandardCharsets.UTF_8);
		byte[] gzipAes = PayloadEncoding.getDefault().encode(plain);
		Cipher cipher = new Cipher();
		// The type is an index into four bodies: 0 is plain JSON, 3 is the default encoding's
		// output, 1 is that output passed through Cipher.decrypt, and 2 is the plain JSON passed
		// through Cipher.encrypt.
		return new byte[][] {plain, cipher.decrypt(gzipAes), cipher.encrypt(plain), gzipAes}[type];
	}

	static ResponseParser parse(byte[] data, boolean ok, int code, String message) {
		ResponseParser parser = new ResponseParser();
		assertEquals(ok, parser.parse(data));
		assertEquals(code, parser.getError().code);
		assertEquals(message, parser.getError().message);
		return parser;
	}

	@Test
	public void decodesEveryCodecType() throws Exception {
		for (int type = 0; type < 4; type++) {
			byte[] data = packet(type, 0, encode(type, "{\"ResultCode\":\"0\",\"type\":" + type + "}"));
			assertEquals(type, parse(data, true, 0, null).getJson().getInt("type"));
		}
	}

	@Test
	public void refusesBadPacketsWithErrorDescriptions() throws Exception {
		byte[] ok = encode(0, "{\"ResultCode\":\"0\"}");
		parse(new byte[31], false, -4, "response too short");
		parse(packet(0, 12, ok), false, 12, "unknown response codec");
		byte[] badSignature = packet(0, 0, ok);
		// Flipping one bit of the first signature byte is enough to make the signature disagree
		// with the body.
		badSignature[8] ^= 1;
		parse(badSignature, false, -4, "response signature does not match");
		parse(packet(4, 0, ok), false, -4, "unknown response codec");
		// Flags 3 on a body that is only plain JSON cannot be decoded.
		parse(packet(3, 0, ok), false, -4, "response body could not be decoded");
		parse(packet(0, 0, encode(0, "{\"ResultCode\":\"3\",\"Result\":\"no ads\"}")), false, 3, "no ads");
	}
}
