/*
 * Checks the framing done by NetworkAction: messages written by send must come back one at a time
 * from receive, in order. Malformed or cut-off input must give null, an IOException or an
 * EOFException.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class NetworkActionTest {

    /**
     * Writes each message as a frame into one buffer, so the frames sit back to back with no gap.
     * NetworkServerTest reuses this to build raw client traffic.
     */
    static ByteArrayInputStream frames(String... messages) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (String message : messages)
            NetworkAction.send(stream, message.getBytes(StandardCharsets.UTF_8));
        return new ByteArrayInputStream(stream.toByteArray());
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void framesSentBackToBackComeBackInOrderEvenOneByteAtATime() throws IOException {
        // Each read hands over at most one byte, so receive must keep reading until a frame is
        // complete. Multi-byte UTF-8 text and an empty message are included as edge cases.
        InputStream reader = new FilterInputStream(frames("hello", "你好，世界", "")) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1));
            }
        };
        assertEquals("hello", text(NetworkAction.receive(reader)));
        assertEquals("你好，世界", text(NetworkAction.receive(reader)));
        assertEquals("", text(NetworkAction.receive(reader)));
    }

    @Test
    public void wrongStartByteGivesNull() throws IOException {
        byte[] frame = frames("hello").readAllBytes();
        // Only the first byte is replaced; the size and payload stay valid, so the null result
        // comes from the start-byte check alone.
        frame[0] = '#';
        assertNull(NetworkAction.receive(new ByteArrayInputStream(frame)));
    }

    @Test(expected = IOException.class)
    public void negativeSizeThrows() throws IOException {
        // A '$' start byte followed by four 0xFF bytes, a size field that reads as negative.
        NetworkAction.receive(new ByteArrayInputStream(new byte[] { '$', -1, -1, -1, -1, '!' }));
    }

    @Test
    public void streamEndingEarlyThrowsEOFException() throws IOException {
        byte[] frame = frames("hello").readAllBytes();
        // Length 0 ends before the start byte. Length 9 ends inside the "hello" frame, after its
        // header but before the payload is complete.
        for (int length : new int[] { 0, 9 }) {
            try {
                NetworkAction.receive(new ByteArrayInputStream(frame, 0, length));
                fail("no EOFException at length " + length);
            } catch (EOFException expected) {
            }
        }
    }
}
