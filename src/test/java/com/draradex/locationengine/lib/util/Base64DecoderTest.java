package com.draradex.locationengine.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64DecoderTest {

    @Test
    public void decodesLikeJavaUtilBase64() {
        Random random = new Random(7);
        for (int length = 0; length < 40; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            assertArrayEquals(data, Base64Decoder.decode(Base64.getEncoder().encodeToString(data)));
            assertArrayEquals(data, Base64Decoder.decode(Base64.getEncoder().withoutPadding().encodeToString(data)));
            assertArrayEquals(data, Base64Decoder.decode(Base64.getMimeEncoder(8, "\r\n".getBytes()).encodeToString(data)));
        }
    }

    @Test
    public void rejectsBadInput() {
        for (String bad : new String[] {"QUJD*EFG", "QUJDR", "QQ=", "QQ==QQ==", "QUJD-_"}) {
            try {
                Base64Decoder.decode(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
