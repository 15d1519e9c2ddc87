/*
 * Asks for a port on standard input and starts the logging server on it.
 */
import java.util.Scanner;

public class first {
    public static void main(String args[]) {
        try {
            Scanner scanner = new Scanner(System.in);
            System.out.print("监听端口: ");
            int port = scanner.nextInt();
            // Backlog 0 means the default queue length; the accept thread keeps the process alive
            // after main returns.
            new NetworkServer("0.0.0.0", port, 0, ClientHandler.class);
            System.out.println("服务器已启动");
        } catch (Exception ex) {
            System.err.println("\n他娘的出问题了，详细描述如下：");
            ex.printStackTrace();
        }
    }
}
