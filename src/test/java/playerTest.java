/*
 * Checks that printStr on a new player writes exactly one expected line to System.out, which is
 * captured and then restored.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class playerTest {

    @Test
    public void printStrPrintsItsLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            new player().printStr();
        } finally {
            System.setOut(out);
        }
        // trim drops the line separator printed after the text.
        assertEquals("sadaodiads", captured.toString().trim());
    }
}
