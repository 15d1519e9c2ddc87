/*
 * Implements the server callbacks by logging to standard output: the client address on connect and
 * disconnect, and each payload as UTF-8 text. The responder stream is never written.
 */
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class ClientHandler implements NetworkServer.ClientHandler {
    public void onConnect(ServerSocket server, Socket client, OutputStream responder) {
        System.out.println(String.format("客户端 %s 连接到服务器", client.getInetAddress().toString()));
    }

    public void onDisconnect(ServerSocket server, Socket client) {
        System.out.println(String.format("客户端 %s 断开连接", client.getInetAddress().toString()));
    }

    public void onReceiveData(ServerSocket server, Socket client, byte[] data, OutputStream responder) {
        // Invalid UTF-8 bytes become replacement characters rather than causing an error.
        String msg = new String(data, StandardCharsets.UTF_8);
        System.out.println(String.format("客户端 %s: %s", client.getInetAddress().toString(), msg));
    }

}
