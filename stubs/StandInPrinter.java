/*
 * Stand-in network printer (a device this machine lacks), for the README's example.
 * It listens on 127.0.0.1 at the port it is given, prints every chunk it receives (hex, and
 * the printable text), and answers the status request ESC f (1B 66) with one status byte 00
 * (ready). Nothing more.
 *
 * Run: java stubs/StandInPrinter.java 9100
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInPrinter {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("stand-in printer listening on 127.0.0.1:" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] chunk = new byte[4096];
            int previous = -1;
            for (int n; (n = in.read(chunk)) >= 0; ) {
                StringBuilder hex = new StringBuilder();
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    int b = chunk[i] & 0xff;
                    hex.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                    if (previous == 0x1b && b == 0x66) {
                        out.write(0x00);
                        out.flush();
                    }
                    previous = b;
                }
                System.out.println("received " + n + " bytes: " + hex.toString().trim());
                System.out.println("  text: " + text);
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }
}
