/*
 * Sends real HTTP requests through Platform.createTask to a local JDK HttpServer, and checks the
 * event code that the task's listener hears: 3 for the 200 reply, 2 for the 401 and 1 once the
 * server has stopped. The server records the method, URI, Content-Type and body of each request,
 * so the test can see how HttpRequest encodes its name/value pairs for each request type.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.brinevio.reaper.game.HttpRequest;
import net.brinevio.reaper.game.HttpResponse;
import net.brinevio.reaper.game.NetTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    /**
     * Last event code heard, 0 while waiting; an event whose source is not the task is stored
     * negated, so a stray event fails the assert.
     */
    private final int[] event = new int[1];
    private String seen;

    /** Runs the task and the game thread's task queue until the listener hears from it. */
    private HttpResponse send(HttpRequest request) throws Exception {
        HttpResponse response = new HttpResponse();
        NetTask task = Platform.createTask(request, response);
        // Cleared before each request, so the wait below ends only on this task's event.
        event[0] = 0;
        task.addListener(new ComparableBase() {
            @Override
            public void onEvent(int what, Object source, Object data) {
                event[0] = source == task ? what : -what;
            }
        });
        task.execute();
        // Each pass sleeps 25 ms and then runs the game thread's task queue, giving up after 200
        // passes (about 5 s); if nothing arrives, the response is still returned and the caller's
        // assert on event[0] fails.
        for (int i = 0; i < 200 && event[0] == 0; i++) {
            Thread.sleep(25);
            Platform.runTasks();
        }
        return response;
    }

    @Test
    public void repliesAndFailuresReachTheListenerAsEvents3And2And1() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = (ok ? "fine" : "no").getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Request type 0 puts its pairs in the query string and sends neither a body nor a
            // Content-Type.
            HttpResponse r = send(HttpRequest.createRequest(0, base + "/ok", new String[] {"sc", "a.b"}, 1));
            assertEquals(3, event[0]);
            assertEquals("GET /ok?sc=a.b null ", seen);
            assertEquals(200, r.getStatusCode());
            assertEquals("fine", r.getText());

            // Type 2 posts the same pairs form-encoded in the body, and the 401 reply is reported
            // as event 2.
            r = send(HttpRequest.createRequest(2, base + "/me/agent", new String[] {"sc", "x-y"}, 1));
            assertEquals(2, event[0]);
            assertEquals("POST /me/agent application/x-www-form-urlencoded sc=x-y", seen);
            assertEquals(401, r.getStatusCode());
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection cannot be made, and the listener hears event 1.
        send(HttpRequest.createRequest(0, base + "/ok", null, 0));
        assertEquals(1, event[0]);
    }
}
