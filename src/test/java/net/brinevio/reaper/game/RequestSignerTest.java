/*
 * Checks RequestSigner's token format against the JDK. A GET carries sc=<masked JSON>.<MAC> in its
 * query, and the MAC must equal HMAC-SHA-256 keyed "reaper" over the decoded masked part.
 * parseSignedResponse opens a token only with the map holding the request's nonce, and refuses a
 * changed MAC, a missing dot and null. A POST puts the token in a form body and replaces the
 * nonce. The second test compares ByteUtils' base64url with the JDK's unpadded codec for every
 * length from 0 to 7.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RequestSignerTest {
    @Test
    public void signedTokenIsHmacSha256OfTheMaskedJsonAndOpensOnlyWithItsNonce() throws Exception {
        ObjectHashMap query = new ObjectHashMap();
        query.put("udid", "dev-1");
        // A non-ASCII letter, quotes and a backslash exercise the JSON escaping round trip.
        query.put("name", "Zoë \"Z\"\\");
        // Method 0 builds a GET with the token in the query string.
        HttpRequest get = RequestSigner.buildSignedRequest(0, "http://cloud.studio.example/auth/session", query);
        String url = get.getUrl();
        assertTrue(url, url.startsWith("http://cloud.studio.example/auth/session?sc="));
        String token = url.substring(url.indexOf("?sc=") + 4);

        // What the server checks: base64url parts, HMAC-SHA-256 keyed "reaper" over the masked bytes.
        int dot = token.indexOf('.');
        byte[] masked = Base64.getUrlDecoder().decode(token.substring(0, dot));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("reaper".getBytes(StandardCharsets.ISO_8859_1), "HmacSHA256"));
        // The MAC covers the masked bytes, not the plain JSON.
        assertArrayEquals(mac.doFinal(masked), Base64.getUrlDecoder().decode(token.substring(dot + 1)));

        // A reply in the same format opens with the request's map (it carries the nonce).
        ObjectHashMap reply = RequestSigner.parseSignedResponse(query, token + "\n");
        assertNotNull(reply);
        assertEquals("dev-1", Json.getString(reply, "udid", null));
        assertEquals("Zoë \"Z\"\\", Json.getString(reply, "name", null));
        // buildSignedRequest stored the nonce into the query map, which is why the same map opens
        // the reply.
        assertEquals(query.get("nonce"), Json.getString(reply, "nonce", null));

        ObjectHashMap other = new ObjectHashMap();
        other.put("nonce", "0");
        assertNull(RequestSigner.parseSignedResponse(other, token));
        // The MAC's first character (the last one also holds unused bits).
        char first = token.charAt(dot + 1);
        String tampered = token.substring(0, dot + 1) + (first == 'A' ? 'B' : 'A') + token.substring(dot + 2);
        assertNull(RequestSigner.parseSignedResponse(query, tampered));
        // Without the dot, the token cannot be split into its two parts.
        assertNull(RequestSigner.parseSignedResponse(query, token.replace(".", "")));
        assertNull(RequestSigner.parseSignedResponse(query, null));

        // Other methods: a form POST; each request has a new nonce.
        HttpRequest post = RequestSigner.buildSignedRequest(1, "http://cloud.studio.example/me/agent", query);
        assertEquals("POST", post.getMethodName());
        assertEquals("application/x-www-form-urlencoded", post.getContentType());
        String body = new String(post.getBody(), StandardCharsets.ISO_8859_1);
        assertTrue(body, body.startsWith("sc="));
        // The POST token opens, but the GET token no longer does: the POST replaced the map's
        // nonce.
        assertNotNull(RequestSigner.parseSignedResponse(query, body.substring(3)));
        assertNull(RequestSigner.parseSignedResponse(query, token));
    }

    @Test
    public void base64urlMatchesTheServersCodecForEveryRemainder() {
        byte[] all = {(byte) 0xFF, 0, (byte) 0x80, 0x7F, (byte) 0xFB, (byte) 0xEF, 1};
        // n from 0 to 7 covers every length remainder modulo 3, including the empty array.
        for (int n = 0; n <= all.length; n++) {
            byte[] b = java.util.Arrays.copyOf(all, n);
            String jdk = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            assertEquals(jdk, mojo.ByteUtils.encodeBase64(b, 0, n));
            assertArrayEquals(b, mojo.ByteUtils.decodeBase64(jdk));
        }
    }
}
