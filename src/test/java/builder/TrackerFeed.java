package builder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a tracker server on this machine that a test feeds line by line. It records the
 * tracker name that each connection sends.
 */
public class TrackerFeed implements Runnable {

    private final ServerSocket server =
            new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final List<String> names = new ArrayList<String>();
    private final List<Socket> sockets = new ArrayList<Socket>();

    public TrackerFeed() throws IOException {
        Thread thread = new Thread(this, "tracker feed");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                String name = new BufferedReader(
                        new InputStreamReader(socket.getInputStream())).readLine();
                synchronized (this) {
                    names.add(name);
                    sockets.add(socket);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // The test is over.
        }
    }

    /** Forgets the connections so far. */
    public synchronized void forget() {
        names.clear();
        sockets.clear();
    }

    /** Waits until count connections have come, and returns their sockets. */
    public synchronized List<Socket> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (sockets.size() < count && System.currentTimeMillis() < end) {
            wait(100);
        }
        return new ArrayList<Socket>(sockets);
    }

    public synchronized List<String> names() {
        return new ArrayList<String>(names);
    }

    /** Waits until a connection of the tracker name has come. */
    public void awaitName(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!names().contains(name) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Sends the position times over the connections of the tracker name, once one has come. */
    public void send(String name, double x, double y, double z, int times) throws Exception {
        awaitName(name);
        synchronized (this) {
            for (int i = 0; i < sockets.size(); i++) {
                if (name.equals(names.get(i))) {
                    PrintWriter out = new PrintWriter(sockets.get(i).getOutputStream());
                    for (int n = 0; n < times; n++) {
                        out.println(x + " " + y + " " + z);
                    }
                    out.flush();
                }
            }
        }
        // Gives the tracker connection the time to read the lines.
        Thread.sleep(300);
    }
}
