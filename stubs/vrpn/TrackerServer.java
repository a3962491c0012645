/*
 * Stand-in for the motion-capture tracker's VRPN server, which is not on these machines. It speaks
 * the line protocol of the stand-in vrpn.TrackerRemote: each client sends a tracker name on one
 * line, and the server sends back that tracker's positions from a recording, one line "x y z"
 * every 10 ms, over and over.
 *
 * Usage: java vrpn.TrackerServer PORT RECORDING
 *
 * The recording has one line per position: the tracker's name, then x y z, for example
 * "Rigid Body 3 0.12 0.95 0.05". "0 0 0" is what the tracker sends for a lost body.
 */
package vrpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerServer {

  private static final long PERIOD_MILLIS = 10;

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: java vrpn.TrackerServer PORT RECORDING");
      System.exit(2);
    }
    Map<String, List<String>> recording = new HashMap<String, List<String>>();
    for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
      String[] parts = line.trim().split("\\s+");
      if (parts.length < 4) {
        continue;
      }
      String name = String.join(" ", Arrays.copyOf(parts, parts.length - 3));
      recording.computeIfAbsent(name, k -> new ArrayList<String>())
          .add(parts[parts.length - 3] + " " + parts[parts.length - 2] + " " + parts[parts.length - 1]);
    }
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
      System.out.println("Tracker server on port " + args[0] + " with " + recording.keySet());
      while (true) {
        Socket client = server.accept();
        new Thread(() -> serve(client, recording)).start();
      }
    }
  }

  private static void serve(Socket client, Map<String, List<String>> recording) {
    try (Socket s = client) {
      String name = new BufferedReader(
          new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
      List<String> positions = recording.get(name == null ? "" : name.trim());
      if (positions == null) {
        System.out.println("No recording for tracker " + name);
        return;
      }
      PrintWriter out = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
      for (int i = 0; !out.checkError(); i = (i + 1) % positions.size()) {
        out.println(positions.get(i));
        out.flush();
        Thread.sleep(PERIOD_MILLIS);
      }
    } catch (IOException | InterruptedException e) {
      // The client went away.
    }
  }
}
