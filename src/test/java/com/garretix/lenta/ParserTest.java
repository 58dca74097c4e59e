/*
 * Tests Parser.parseFeed against FeedServer serving stubs/feed, plus one inline server. Each test
 * gets a fresh server on a free port and the default shared preferences, where parseFeed keeps its
 * lastModified mark. The checks cover the parsed fields of the first item, the mark stored and
 * then sent back so the unchanged feed yields null, an IOException for a missing file, a failed
 * parse that leaves no mark, and bodies sent deflated or unencoded.
 */
package com.garretix.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garretix.lenta.utils.Parser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    private HttpServer server;
    private String feedUrl;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        server = FeedServer.start(0, new File("stubs/feed"));
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/lenta.xml";
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void parseFeedReadsTheGzippedItemsThenAsksOnlyForChanges() throws Exception {
        ArrayList<Article> articles = Parser.parseFeed(feedUrl, prefs);

        assertEquals(3, articles.size());
        Article first = articles.get(0);
        assertEquals("City opens its first night library", first.getTitle());
        assertEquals("https://lenta.ru/news/2026/12/17/library/", first.getUrl());
        assertTrue(first.getDescription().contains("<li>Coffee</li>"));
        assertEquals("http://cdn.lenta.ru/images/sample.png", first.getImageUrl());
        assertEquals("Culture", first.getCategory());
        assertEquals(Instant.parse("2026-12-17T18:30:00Z").toEpochMilli(), first.getPublishTime());
        // The mark is stored only after a successful parse; the next call below sends it back.
        assertNotNull(prefs.getString("lastModified", null));
        // the stored Last-Modified goes back as If-Modified-Since: the unchanged feed answers 304
        assertNull(Parser.parseFeed(feedUrl, prefs));
    }

    @Test(expected = IOException.class)
    public void parseFeedThrowsOnAnotherStatus() throws Exception {
        // The server has no such file, so its answer is neither success nor 304, and parseFeed
        // throws.
        Parser.parseFeed(feedUrl.replace("lenta.xml", "missing.xml"), prefs);
    }

    @Test
    public void aFeedThatFailsToParseKeepsNoLastModified() {
        // An image is not XML, so the parse fails; with no mark kept, the next refresh is not
        // answered 304 for a feed that was never stored.
        assertThrows(XmlPullParserException.class, () -> Parser.parseFeed(feedUrl.replace("lenta.xml", "images/sample.png"), prefs));
        assertFalse(prefs.contains("lastModified"));
    }

    @Test
    public void parseFeedReadsDeflatedAndIdentityBodies() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // The path after "/" names the encoding the server reports: /deflate or /identity.
            String encoding = exchange.getRequestURI().getPath().substring(1);
            exchange.getResponseHeaders().set("Content-Encoding", encoding);
            // A length of 0 makes the HttpServer send the body chunked, since its size is not
            // known ahead.
            exchange.sendResponseHeaders(200, 0);
            // Closing the DeflaterOutputStream at the end of the try block finishes the deflate
            // stream and closes the response body.
            try (OutputStream out = encoding.equals("deflate")
                    ? new DeflaterOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                Files.copy(Paths.get("stubs/feed/lenta.xml"), out);
            }
        });
        other.start();
        try {
            String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
            assertEquals(3, Parser.parseFeed(url + "deflate", prefs).size());
            assertEquals(3, Parser.parseFeed(url + "identity", prefs).size());
        } finally {
            other.stop(0);
        }
    }
}
