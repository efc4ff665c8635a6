/*
 * Tests the file-download plugin against a local HTTP server that answers Range requests. The test
 * plays Android's part: it runs the engine's GL thread and starts SelfDownloadService by hand.
 * Most tests send a check command (rtype 1) listing files as [name, url, md5, size], then a
 * download command (rtype 2), and read the "onPluginResult <code> <status> <json>" line the engine
 * receives. The server flags ignoreRanges and cut make ranges come back as a whole-file 200 or
 * only half sent, so the tests can see which ranges are asked for again after a failure. The obb
 * test instead binds GpDownloaderService and reports download states through the plugin's
 * IDownloaderClient side.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.velverel.Engine;
import com.velverel.LocalServer;
import com.velverel.plugin.coz2.DownloadService.GpDownloaderService;
import com.velverel.plugin.coz2.DownloadService.SelfDownloadService;
import com.velverel.zclash.NozomiActivity;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PluginFileDownloaderTest {
    /**
     * Set up fresh for each test; torn down in end().
     */
    private ActivityController<NozomiActivity> game;
    private InterfacePlugin plugin;
    private String dir;
    private ShadowApplication app;
    /**
     * Null while no SelfDownloadService runs; answer() creates it on the first started intent and
     * clears it once the service is destroyed.
     */
    private ServiceController<SelfDownloadService> service;
    private LocalServer server;
    private byte[] data;
    /** Ranges asked of the server; with ignoreRanges only the first gets 206, the rest 200. */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server's thread, hence volatile.
     */
    private volatile boolean ignoreRanges;
    /** Sends half of each range, chunked, so the stream just ends. */
    private volatile boolean cut;
    /** The progress event that tells the last 206 range is done and stored. */
    private volatile String stored;

    @Before
    public void launch() throws Exception {
        // The activity must be set up before the plugin is loaded and before getFilesDir() can
        // give the download directory.
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        plugin = PluginUtils.loadPlugin("com/velverel/plugin/PluginFileDownloader");
        dir = game.get().getFilesDir() + "/dl/";
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Every request must carry a Range header, or range.substring would throw on null.
        server = new LocalServer((ex, body) -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Strips the "bytes=" prefix: "bytes=0-4095" gives a = 0 and n = 4095 + 1 - 0 = 4096
            // bytes.
            String[] ab = range.substring(6).split("-");
            int a = Integer.parseInt(ab[0]), n = Integer.parseInt(ab[1]) + 1 - a;
            // The first request finds stored null, takes the 206 branch and sets stored, so with
            // ignoreRanges only later requests reach this branch and wait up to 1000 × 10 ms.
            if (ignoreRanges && stored != null) {
                for (int i = 0; i < 1000 && !Engine.received().contains(stored); i++) {
                    sleep(10); // until the first range is stored
                }
                LocalServer.reply(ex, 200, "whole file");
            } else {
                // Records the progress event the plugin should send once this range is done, for
                // example {"total":4096,"finish":4096} for a single 4096-byte range.
                stored = "sendEvent 5 4 {\"total\":" + data.length + ",\"finish\":" + n + "}";
                ex.sendResponseHeaders(206, cut ? 0 : n);
                // With cut a 4096-byte range sends only 2048 bytes before the response closes.
                ex.getResponseBody().write(data, a, cut ? n / 2 : n);
            }
            // A range is added only after its reply, so ranges lists requests in order of
            // completion, not of arrival.
            ranges.add(range);
        });
    }

    @After
    public void end() {
        server.close();
        game.pause().stop().destroy();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    private static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes());
    }

    /**
     * Builds a check command in the loose JSON that org.json accepts: rtype 1, the download
     * directory, and a list of [name, url, md5, size] entries.
     */
    private String check(String files) {
        return "{rtype:1,path:'" + dir + "',files:" + files + "}";
    }

    /**
     * Every command goes out as function 4, and the answer is awaited with answer().
     */
    private String send(int code, String params) throws Exception {
        plugin.sendCommand(code, 4, new JSONObject(params));
        return answer(code);
    }

    /**
     * Plays Android's part until the engine has the answer to code: starts SelfDownloadService,
     * hands it what the download thread sends, and destroys it once stopped.
     */
    private String answer(int code) {
        // Lines look like "onPluginResult 2 0 {...}", so the returned text is the status followed
        // by its JSON or null.
        String prefix = "onPluginResult " + code + " ";
        for (int i = 0; i < 1000; i++) {
            Engine.runGLThread();
            // Each started intent goes to onStartCommand, the first one also creating the service,
            // as Android would deliver it.
            for (Intent next; (next = app.getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(SelfDownloadService.class, next).create();
                }
                service.get().onStartCommand(next, 0, 1);
            }
            // A stop for a service that is not running (e.g. stopped by itself) does nothing.
            if (app.getNextStoppedService() != null && service != null || service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                Engine.runGLThread();
            }
            for (String line : Engine.received()) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
            sleep(10);
        }
        // Gives up after about ten seconds of polling.
        throw new AssertionError("no answer to " + code);
    }

    private static List<String> events() {
        return Engine.received().stream().filter(l -> l.startsWith("sendEvent")).collect(Collectors.toList());
    }

    @Test
    public void checkAnswersTheReadyFilesOrWhatToFetch() throws Exception {
        write(dir + "ok.pkg", "ok");
        // An entry whose file already exists with the same md5, so the check counts it as ready.
        String ok = "['ok.pkg','u','" + md5("ok".getBytes()) + "',2]";
        assertEquals("0 {\"downloadSize\":0,\"okFiles\":[\"ok.pkg\"]}", send(1, check("[" + ok + "]")));
        // Checking the one file reports progress 50 and then 100.
        assertEquals(Arrays.asList("sendEvent 5 3 50", "sendEvent 5 3 100"), events());

        write(dir + "bad.pkg", "changed");
        write(dir + "data7.pkg", "old");
        plugin.changeConfigs(new JSONObject("{files:[['base.pkg','u','x',7]]}"));
        // The size counts only what must be fetched: bad.pkg 10 + new.pkg 20 + base.pkg 7 = 37;
        // ok.pkg is ready and adds nothing.
        assertEquals("0 {\"downloadSize\":37,\"files\":[\"bad.pkg\",\"new.pkg\",\"base.pkg\",\"data7.pkg\"]}",
                send(2, check("[" + ok + ",['bad.pkg','u','x',10],['new.pkg','u','x',20]]")));
    }

    @Test
    public void downloadFetchesTheMissingFilesAndAnswersTheReadyOnes() throws Exception {
        data = new byte[4096];
        new Random(1).nextBytes(data);
        write(dir + "a.pkg", "old");
        write(dir + "data7.pkg", "old");
        send(1, check("[['a.pkg','" + server.url("/a.pkg") + "','" + md5(data) + "',4096]]"));

        // Sent without awaiting the answer, so the next lines can look at the state while the
        // download runs.
        plugin.sendCommand(2, 4, new JSONObject("{rtype:2}"));
        assertFalse(new File(dir + "data7.pkg").exists());
        // A check sent while the download is still running is answered at once with status 2.
        assertEquals("2 null", send(3, "{rtype:1}"));
        assertEquals("0 {\"okFiles\":[\"a.pkg\"]}", answer(2));
        assertFalse(Engine.received().toString().contains("Service stoped!"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir + "a.pkg").toPath()));
        // The old a.pkg did not match the md5, so the whole 4096-byte file was fetched as one
        // range.
        assertEquals(Arrays.asList("bytes=0-4095"), ranges);
        assertTrue(events().containsAll(Arrays.asList("sendEvent 5 3 0", "sendEvent 5 4 {\"total\":4096,\"finish\":4096}")));
    }

    @Test
    public void downloadResumesItsStoredRangesAndFailsOnABadServerOrMd5() throws Exception {
        data = new byte[3565158]; // 3.4 MB: two ranges of 1 MB, and the 1.4 MB tail as one
        new Random(2).nextBytes(data);
        String url = "'" + server.url("/c.pkg") + "'";
        String files = check("[['c.pkg'," + url + ",'" + md5(data) + "'," + data.length + "]]");

        ignoreRanges = true;
        send(1, files);
        // Only the first range got a 206; the other two got a 200 reply, which fails the download.
        assertEquals("4 Do not support particle!", send(2, "{rtype:2}"));
        // The failure answer can arrive before the server has logged every request, so poll up to
        // 300 × 10 ms for all three.
        for (int i = 0; i < 300 && ranges.size() < 3; i++) {
            sleep(10);
        }
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-1048575", "bytes=1048576-2097151", "bytes=2097152-3565157")),
                new HashSet<>(ranges));
        // The two ranges logged after the first are the ones answered with 200, since the first
        // 206 reply is logged without waiting.
        HashSet<String> left = new HashSet<>(ranges.subList(1, 3));

        ignoreRanges = false;
        ranges.clear();
        send(3, files);
        assertEquals("0 {\"okFiles\":[\"c.pkg\"]}", send(4, "{rtype:2}"));
        // The resumed download asks only for the two failed ranges; the first one, stored earlier,
        // is not fetched again.
        assertEquals(left, new HashSet<>(ranges));
        assertArrayEquals(data, Files.readAllBytes(new File(dir + "c.pkg").toPath()));

        // The same file with the md5 '0123', which cannot match, so the next download fails its
        // md5 check.
        send(5, check("[['c.pkg'," + url + ",'0123',3565158]]"));
        assertEquals("4 md5 check error, please try again", send(6, "{rtype:2}"));

        send(7, files);
        // The file on disk now matches, so the answer comes without any service: one GL-thread run
        // is enough.
        plugin.sendCommand(8, 4, new JSONObject("{rtype:2}"));
        Engine.runGLThread();
        assertTrue(Engine.received().contains("onPluginResult 8 0 {\"okFiles\":[\"c.pkg\"]}"));
    }

    @Test
    public void aServiceStoppedAtOnceOrARangeCutShortEndsTheDownload() throws Exception {
        // The service is created, started and destroyed in one chain, so its download thread runs
        // after the service is already gone.
        Robolectric.buildService(SelfDownloadService.class, new Intent(SelfDownloadService.ACTION_DOWNLOAD_UPDATE)
                .putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FILES, "[['" + dir + "e','u','x',0]]")).create().startCommand(0, 1).destroy();
        for (int i = 0; i < 300 && app.getNextStartedService() == null; i++) {
            sleep(10); // until the thread has ended
        }

        data = new byte[4096];
        cut = true;
        String files = check("[['s.pkg','" + server.url("/s.pkg") + "','" + md5(data) + "',4096]]");
        send(1, files);
        // The half-sent range leaves 2048 of 4096 bytes, so the download reports an incomplete
        // range.
        assertEquals("4 Particle not complete!", send(2, "{rtype:2}"));
        cut = false;
        send(3, files);
        assertEquals("0 {\"okFiles\":[\"s.pkg\"]}", send(4, "{rtype:2}"));
        // The resumed request starts at byte 2048, so the 2048 bytes received before the cut were
        // kept.
        assertEquals(Arrays.asList("bytes=0-4095", "bytes=2048-4095"), ranges);
    }

    @Test
    public void obbFilesFollowTheExpansionRulesAndGoToItsDownloader() throws Exception {
        // Expansion files are looked up in the external-storage obb directory for the game's
        // package, not in the download directory.
        String obb = Environment.getExternalStorageDirectory() + "/Android/obb/com.velverel.zclash/";
        write(obb + "main.29.com.velverel.zclash.obb", "obb");
        String main = "['main.29.com.velverel.zclash.obb','u','" + md5("obb".getBytes()) + "',3]";
        // The answer gives the obb file's full path, with each "/" escaped as "\/" in the JSON.
        assertEquals("0 {\"downloadSize\":0,\"okFiles\":[\"" + obb.replace("/", "\\/") + "main.29.com.velverel.zclash.obb\"]}",
                send(1, check("[" + main + "]")));

        plugin.changeConfigs(new JSONObject("{secret:'KEY'}"));
        GpDownloaderService gp = Robolectric.buildService(GpDownloaderService.class).create().get();
        // Makes a bind to GpDownloaderService return this service's binder.
        app.setComponentNameAndServiceForBindService(new ComponentName(game.get(), GpDownloaderService.class), gp.onBind(null));
        send(2, check("[" + main + ",['patch.29.com.velverel.zclash.obb','u','x',5]]"));
        plugin.sendCommand(3, 4, new JSONObject("{rtype:2}"));
        // Delivers by hand the intent the plugin started for the expansion downloader.
        gp.onStartCommand(app.getNextStartedService(), 0, 1);
        Engine.runGLThread();
        assertTrue(Engine.received().contains("onPluginResult 3 4 Error"));
        // The key set with changeConfigs reaches the downloader service's log.
        assertTrue(Engine.logged("DownloaderService").get(0).contains("with key KEY"));

        IDownloaderClient client = (IDownloaderClient) plugin;
        plugin.sendCommand(4, 4, new JSONObject("{rtype:2}"));
        client.onDownloadStateChanged(17); // storage full
        // Drops the intents that are still queued, so answer() does not hand them to
        // SelfDownloadService.
        app.clearStartedServices();
        assertEquals("4 Error", answer(4));
        send(5, check("[" + main + ",['patch.29.com.velverel.zclash.obb','u','" + md5("p".getBytes()) + "',1]]"));
        plugin.sendCommand(6, 4, new JSONObject("{rtype:2}"));
        // The patch is written before the completed state is reported, so its md5 for "p" and size
        // 1 match the new check.
        write(obb + "patch.29.com.velverel.zclash.obb", "p");
        client.onDownloadStateChanged(5); // completed
        app.clearStartedServices();
        assertTrue(answer(6).matches("0 .*main.*patch.*"));
        send(7, check("[" + main + ",['patch.29.com.velverel.zclash.obb','u','x',1]]"));
        plugin.sendCommand(8, 4, new JSONObject("{rtype:2}"));
        // With a patch whose md5 'x' cannot match, the download command starts a service again.
        assertTrue(app.getNextStartedService() != null);
    }
}
