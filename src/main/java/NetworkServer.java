/*
 * Runs a TCP server that gives every accepted connection its own thread and a fresh handler
 * instance. The constructor starts an accept thread that loops until the listening socket closes.
 * Each client thread calls onConnect, then repeatedly reads packets with NetworkAction.receive and
 * passes them to onReceiveData. It calls onDisconnect when a read or stream call throws
 * IOException. close stops accepting by closing the listening socket.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetworkServer {

    private ServerSocket _server;
    /**
     * The class must have a no-argument constructor reachable by reflection; one instance is
     * created per client.
     */
    private Class<? extends ClientHandler> _clientHandlerType;
    private Thread _clientChecker;

    public NetworkServer(String listenHost, int port, int backlog, Class<? extends ClientHandler> clientHandlerType) throws UnknownHostException, IOException {
        _server = new ServerSocket(port, backlog, InetAddress.getByName(listenHost));
        _clientHandlerType = clientHandlerType;
        _clientChecker = new Thread() {
            @Override
            public void run() {
                while (!_server.isClosed()) {
                    try {
                        Socket client = _server.accept();
                        client.setKeepAlive(true);
                        Thread clientThread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    ClientHandler handler = _clientHandlerType.newInstance();
                                    try {
                                        InputStream reader = client.getInputStream();
                                        OutputStream responder = client.getOutputStream();
                                        handler.onConnect(_server, client, responder);
                                        // isConnected stays true once a socket has connected, even
                                        // after the peer leaves. The loop normally ends when
                                        // receive throws EOFException at end of stream, which is
                                        // routed to onDisconnect.
                                        while (!client.isClosed() && client.isConnected()) {
                                            byte[] data = NetworkAction.receive(reader);
                                            // A null result from a header without the '$' and '!'
                                            // markers is skipped, and reading continues.
                                            if (data != null) handler.onReceiveData(_server, client, data, responder);
                                        }
                                        client.close();
                                    } catch (IOException ex) {
                                        handler.onDisconnect(_server, client);
                                        client.close();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        clientThread.start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        _clientChecker.start();
    }

    public void close() throws IOException {
        _server.close();
    }

    public interface ClientHandler {
        void onConnect(ServerSocket server, Socket client, OutputStream responder);

        void onDisconnect(ServerSocket server, Socket client);

        void onReceiveData(ServerSocket server, Socket client, byte[] data, OutputStream responder);

    }

}
