/*
 * Runs the server end to end. Before each test, System.out and System.err are redirected into one
 * buffer and a free port is chosen. The test then starts a server, either through first.main with
 * a port typed on a replaced System.in or through the NetworkServer constructor. Plain sockets
 * send frames built by NetworkActionTest.frames, and the test polls the captured text for the
 * lines the server prints. restore must put all three standard streams back, or later tests would
 * write into this buffer.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkServerTest {

    private final ByteArrayOutputStream _output = new ByteArrayOutputStream();
    private PrintStream _out, _err;
    private InputStream _in;
    private int _port;

    @Before
    public void capture() throws IOException {
        _out = System.out;
        _err = System.err;
        _in = System.in;
        // Autoflush is on so server threads' prints reach the buffer without an explicit flush,
        // and UTF-8 matches how output() decodes it.
        PrintStream captured = new PrintStream(_output, true, "UTF-8");
        System.setOut(captured);
        System.setErr(captured);
        // Port 0 makes the system pick an unused port. The socket is closed again so the server
        // under test can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            _port = free.getLocalPort();
        }
    }

    @After
    public void restore() {
        System.setOut(_out);
        System.setErr(_err);
        System.setIn(_in);
    }

    private String output() {
        return new String(_output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Each line is polled every 20 ms for up to 250 tries, about 5 seconds. The assertion message
     * is the full output, so a failure shows what was actually printed.
     */
    private void awaitOutput(String... lines) throws InterruptedException {
        for (String line : lines) {
            for (int tries = 0; tries < 250 && !output().contains(line); tries++)
                Thread.sleep(20);
            assertTrue(output(), output().contains(line));
        }
    }

    private void startFirst(String typed) {
        System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
        first.main(new String[0]);
    }

    /**
     * All frames go out in a single write, so the server may receive several frames in one read
     * and must split them.
     */
    private static void sendInOneWrite(Socket client, String... messages) throws IOException {
        client.getOutputStream().write(NetworkActionTest.frames(messages).readAllBytes());
    }

    @Test
    public void firstStartsServerThatPrintsClientMessages() throws Exception {
        startFirst(_port + "\n");
        awaitOutput("服务器已启动");
        try (Socket client = new Socket("127.0.0.1", _port)) {
            sendInOneWrite(client, "hello");
            awaitOutput("客户端 /127.0.0.1 连接到服务器", "客户端 /127.0.0.1: hello");
        }
    }

    @Test
    public void firstReportsAWordForThePort() {
        startFirst("abc\n");
        // No polling here, so the message must already be printed by the time first.main returns.
        assertTrue(output().contains("他娘的出问题了"));
    }

    private String messagesOf(String client) {
        // The client letter after the prefix tells the two clients apart, since both connect from
        // 127.0.0.1. For example, a line ending in ": a2" yields "a2", and the a-lines join to "a1
        // a2 a3".
        return output().lines().filter(line -> line.startsWith("客户端 /127.0.0.1: " + client))
            .map(line -> line.substring(line.indexOf(": ") + 2)).collect(Collectors.joining(" "));
    }

    @Test
    public void messagesInARowFromTwoClientsArePrintedOnceInOrder() throws Exception {
        NetworkServer server = new NetworkServer("127.0.0.1", _port, 0, ClientHandler.class);
        try (Socket clientA = new Socket("127.0.0.1", _port); Socket clientB = new Socket("127.0.0.1", _port)) {
            sendInOneWrite(clientA, "a1", "a2", "a3");
            sendInOneWrite(clientB, "b1", "b2", "b3");
            // Waiting for each client's last message is enough, because the order check then
            // covers the earlier ones.
            awaitOutput(": a3", ": b3");
            assertEquals("a1 a2 a3", messagesOf("a"));
            assertEquals("b1 b2 b3", messagesOf("b"));
        } finally {
            server.close();
        }
    }

    @Test
    public void clientThatClosesIsReportedDisconnected() throws Exception {
        NetworkServer server = new NetworkServer("127.0.0.1", _port, 0, ClientHandler.class);
        try {
            // Connects and closes at once without sending, so only the disconnect path runs.
            new Socket("127.0.0.1", _port).close();
            awaitOutput("客户端 /127.0.0.1 断开连接");
        } finally {
            server.close();
        }
    }

    @Test
    public void closeRefusesNewClients() throws Exception {
        // close runs with no client ever accepted. A later connect must then fail with
        // ConnectException.
        new NetworkServer("127.0.0.1", _port, 0, ClientHandler.class).close();
        Thread.sleep(200); // 监听线程在 accept 中时，套接字随它退出才真正关闭
        try {
            new Socket("127.0.0.1", _port).close();
            fail("connected after close()");
        } catch (ConnectException expected) {
        }
    }
}
