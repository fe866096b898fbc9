/*
 * Parses an object and an array shaped like the social client's replies, then checks the typed
 * getters, their defaults, and their null result on bad input.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JsonTest {
    @Test
    public void parsesTheRepliesSocialClientReads() {
        ObjectHashMap session = Json.parseObject(
                " {\"session\":\"s-1\",\"expires\":0,\"id\":\"7\",\"name\":\"A\\\"b\\\\c\\u00e9\\n\",\"location\":null} ");
        assertEquals("s-1", Json.getString(session, "session", null));
        // expires is present as 0, so the default 168 applies only to the missing key on the next
        // line.
        assertEquals(0, Json.getInt(session, "expires", 168));
        assertEquals(168, Json.getInt(session, "missing", 168));
        // The expected value shows the escapes decoded: an escaped quote, an escaped backslash,
        // the u00e9 escape to é, and n to a newline.
        assertEquals("A\"b\\cé\n", Json.getString(session, "name", null));
        assertEquals("d", Json.getString(session, "expires", "d")); // a number is not a string

        ObjectList news = Json.parseArray(
                "[{\"time\":1700000000,\"title\":\"T\",\"picture\":\"http://x/p.png\"},"
                + " {\"me\":1,\"rank\":-3,\"score\":2.5e3,\"ok\":true}]");
        assertEquals(2, news.size());
        ObjectHashMap first = (ObjectHashMap) news.get(0);
        assertEquals(1700000000, Json.getInt(first, "time", 0));
        assertEquals("http://x/p.png", Json.getString(first, "picture", null));
        ObjectHashMap second = (ObjectHashMap) news.get(1);
        assertEquals(-3, Json.getInt(second, "rank", 0));
        // 2.5e3 is read as a number, and getInt gives 2500.
        assertEquals(2500, Json.getInt(second, "score", 0));
        assertEquals(Boolean.TRUE, second.get("ok"));

        // Malformed or wrong-kind text gives null, never an exception.
        assertNull(Json.parseObject("{\"a\":1"));
        assertNull(Json.parseObject("{\"a\":1} x"));
        assertNull(Json.parseObject("[1]"));
        assertNull(Json.parseObject(null));
    }
}
