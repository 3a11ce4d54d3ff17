/*
 * Robolectric tests of app.logging's remote settings and logging: a local HTTP server serves a
 * settings file with a controllable body and Last-Modified header, and the tests check how Config
 * downloads, keeps and parses it and how LogUtil filters by level. Config.props is static, so each
 * test starts by clearing it.
 */
package app.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tools.common.AppContext;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private HttpServer server;
	/**
	 * volatile because the server's handler thread reads the values the test thread writes between
	 * fetches.
	 */
	private volatile String body;
	private volatile String lastModified;

	@Before
	public void serve() throws Exception {
		Config.props.clear();
		// Port 0 lets the system choose a free port, read back through getAddress() in fetch.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.txt", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().add("Last-Modified", lastModified);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Sets RateHelper.activity, whose app files hold the saved copy read back in the first
		// test.
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void fetch() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The callback counts the latch down; the second test relies on it running also when the
		// server is unreachable.
		Config.fetchAsync("http://127.0.0.1:" + server.getAddress().getPort() + "/app.txt", done::countDown);
		// Fails the test if the callback has not run within 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void downloadPicksOneAlternativeSavesItAndIsSkippedWhileLastModifiedIsUnchanged() throws Exception {
		// Pick lists alternatives separated by commas; the test expects exactly one of them as the
		// value, also recorded in Config.chosen and in the saved file.
		body = "A=1\nPick=x,y,z\n";
		lastModified = "Tue, 01 Dec 2026 10:00:00 GMT";
		fetch();
		String pick = Config.props.getProperty("Pick");
		assertTrue(Arrays.asList("x", "y", "z").contains(pick));
		assertEquals(pick, Config.chosen.get("Pick"));
		Properties saved = new Properties();
		try (InputStream in = RateHelper.activity.openFileInput("ini2file4")) {
			saved.load(in);
		}
		assertEquals(pick, saved.getProperty("Pick"));

		// New body with the same Last-Modified: the assertions below expect the download to be
		// skipped, so A and the pick stay.
		body = "A=2\n";
		fetch();
		assertEquals(1, Config.getInt("A", 0));
		assertEquals(pick, Config.props.getProperty("Pick"));

		// A changed Last-Modified makes the new body take effect.
		lastModified = "Wed, 02 Dec 2026 10:00:00 GMT";
		fetch();
		assertEquals(2, Config.getInt("A", 0));
	}

	@Test
	public void theCachedCopyServesWhenTheServerIsDown() throws Exception {
		body = "A=1\n";
		lastModified = "Tue, 01 Dec 2026 10:00:00 GMT";
		fetch();
		// With the server gone, the fetch must fall back to the copy saved by the first fetch.
		server.stop(0);
		Config.props.clear();
		fetch();
		assertEquals(1, Config.getInt("A", 0));
	}

	@Test
	public void gettersParseOrFallBack() {
		// getInt falls back on "x", getBoolean reads "yes" as false yet returns the default for an
		// absent key, and getIntArray splits on '~'.
		Config.props.setProperty("Int", "x");
		Config.props.setProperty("Double", "2.5");
		Config.props.setProperty("Bool", "yes");
		Config.props.setProperty("Tiers", "1~2~3");
		Config.props.setProperty("BadTiers", "1~x");
		assertEquals(7, Config.getInt("Int", 7));
		assertEquals(2.5, Config.getDouble("Double", 0), 0);
		assertFalse(Config.getBoolean("Bool", true));
		assertTrue(Config.getBoolean("Absent", true));
		assertArrayEquals(new int[] {1, 2, 3}, Config.getIntArray("Tiers", null));
		int[] fallback = {4};
		// An absent key returns the very fallback array, not a copy.
		assertSame(fallback, Config.getIntArray("Absent", fallback));
		try {
			// Unlike getInt, a bad element makes getIntArray throw rather than fall back.
			Config.getIntArray("BadTiers", fallback);
			throw new AssertionError("no NumberFormatException");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void logErrorIsSilentBeforeInitAndLevelsFollowTheLogLevel() {
		ShadowLog.clear();
		// Clearing initialized checks that logging stays silent until AppContext.init runs again.
		RateHelper.initialized = false;
		LogUtil.logError("early");
		assertTrue(ShadowLog.getLogsForTag(LogUtil.errorTag).isEmpty());
		AppContext.init(RateHelper.activity);
		LogUtil.logError("late", null, 3);
		// The arguments are logged joined with ", ", with null written as "null".
		assertEquals("late, null, 3", ShadowLog.getLogsForTag(LogUtil.errorTag).get(0).msg);

		// At level 2, levels 1 and 2 are logged and level 3 is dropped.
		RateHelper.logLevel = 2;
		LogUtil.logLevel1("one");
		LogUtil.logLevel2("two");
		LogUtil.logLevel3("three");
		assertEquals(1, ShadowLog.getLogsForTag(LogUtil.level1Tag).size());
		assertEquals(1, ShadowLog.getLogsForTag(LogUtil.level2Tag).size());
		assertTrue(ShadowLog.getLogsForTag(LogUtil.level3Tag).isEmpty());
	}
}
