/*
 * Builds the world and calls cleanup, then requires each of the 16 sockets the feed accepted to
 * read end of stream (-1); the 5 s read timeout turns a hang into a failure.
 */
package builder;

import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitClosesAll16TrackerConnections() throws Exception {
        CreateWorld world = WorldFixture.create();
        int closed = 0;
        world.cleanup();
        for (Socket socket : WorldFixture.feed().await(16)) {
            socket.setSoTimeout(5000);
            if (socket.getInputStream().read() == -1) {
                closed++;
            }
        }
        assertEquals(16, closed);
    }
}
