/*
 * Round-trips a QuicktimeGpsLocationBox through _parseDetails and getContent, and checks that an
 * all-zero payload gives an empty box.
 */
package com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The udta boxes that the video upload writes back into a transcoded file keep what they read. */
public class QuicktimeBoxesTest {
    @Test
    public void gpsLocationRoundTrips() {
        byte[] location = "+37.7749-122.4194/".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer in = ByteBuffer.allocate(4 + location.length);
        // The input holds a 2-byte length, then a 2-byte value 0x15c7 that must come back
        // unchanged, then the ASCII location. For this 18-character string that is 22 bytes in
        // all.
        in.putShort((short) location.length).putShort((short) 0x15c7).put(location).flip();

        QuicktimeGpsLocationBox box = new QuicktimeGpsLocationBox();
        box._parseDetails(in);
        assertEquals(4 + location.length, box.getContentSize());

        ByteBuffer out = ByteBuffer.allocate((int) box.getContentSize());
        box.getContent(out);
        // Comparing the whole backing arrays works because both buffers are exactly the content
        // size.
        assertArrayEquals(in.array(), out.array());
    }

    @Test
    public void emptyGpsLocationWritesNothing() {
        QuicktimeGpsLocationBox box = new QuicktimeGpsLocationBox();
        box._parseDetails(ByteBuffer.wrap(new byte[] {0, 0, 0, 0}));
        // With a length of zero, the box reports no content to write.
        assertEquals(0, box.getContentSize());
    }
}
