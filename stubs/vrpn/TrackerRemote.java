/*
 * Stand-in for VRPN's Java client class vrpn.TrackerRemote, which no registry serves. It holds only
 * what this project calls. Instead of the VRPN protocol it speaks a plain line protocol over TCP with
 * the stand-in server vrpn.TrackerServer: it sends the tracker's name on one line and reads back
 * lines "x y z", one for each position update.
 */
package vrpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerRemote implements Runnable {

  /** How long to wait before connecting again while no server listens. */
  private static final long RETRY_MILLIS = 500;

  public interface PositionChangeListener {
    public void trackerPositionUpdate(TrackerUpdate update, TrackerRemote tracker);
  }

  public static class TrackerUpdate {
    public double[] pos = new double[3];
  }

  private final String trackerName;
  private final String host;
  private final int port;
  private final List<PositionChangeListener> listeners =
      new CopyOnWriteArrayList<PositionChangeListener>();
  private final Thread thread;
  private volatile boolean running = true;
  private volatile Socket socket;

  /**
   * @param name "tracker@host:port"
   * @param localInLogfileName not used
   * @param localOutLogfileName not used
   * @param remoteInLogfileName not used
   * @param remoteOutLogfileName not used
   */
  public TrackerRemote(String name, String localInLogfileName, String localOutLogfileName,
      String remoteInLogfileName, String remoteOutLogfileName) throws InstantiationException {
    int at = name.lastIndexOf('@');
    int colon = name.lastIndexOf(':');
    if (at < 0 || colon < at) {
      throw new InstantiationException("Not a tracker@host:port name: " + name);
    }
    trackerName = name.substring(0, at);
    host = name.substring(at + 1, colon);
    try {
      port = Integer.parseInt(name.substring(colon + 1));
    } catch (NumberFormatException e) {
      throw new InstantiationException("Not a port in " + name);
    }
    thread = new Thread(this, "TrackerRemote " + name);
    thread.setDaemon(true);
    thread.start();
  }

  public void addPositionChangeListener(PositionChangeListener listener) {
    listeners.add(listener);
  }

  public void stopRunning() {
    running = false;
    closeSocket();
    thread.interrupt();
  }

  @Override
  public void run() {
    while (running) {
      try (Socket s = new Socket(host, port)) {
        socket = s;
        if (!running) {
          return;
        }
        PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
        out.println(trackerName);
        BufferedReader in =
            new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
          String[] parts = line.trim().split("\\s+");
          if (parts.length != 3) {
            continue;
          }
          TrackerUpdate update = new TrackerUpdate();
          for (int i = 0; i < 3; i++) {
            update.pos[i] = Double.parseDouble(parts[i]);
          }
          for (PositionChangeListener listener : listeners) {
            listener.trackerPositionUpdate(update, this);
          }
        }
      } catch (IOException e) {
        // Nothing listens yet, or the connection ended: try again below.
      }
      try {
        Thread.sleep(RETRY_MILLIS);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private void closeSocket() {
    Socket s = socket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        // Already closed.
      }
    }
  }
}
