/*
 * Robolectric tests of AudioCacheService against a local HTTP server on a loopback port chosen by
 * the OS, which serves audio bytes, an HTML page, a 404 and a slow endless-seeming stream under
 * four path prefixes. Each test gets the service either bound or started, lets the download run
 * through AppHost.runStartedServices or by driving FileDownloader by hand, then checks the local
 * broadcasts the receiver collected, the files on disk and the service's item state. setUp must
 * run first: it mounts storage, starts the server and registers the receiver. tearDown destroys
 * every recorded service controller and stops the server. The last test checks AudioCacheMap
 * eviction without any service.
 */
package com.zenbera.djpotapotaremixviral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name is built on this prefix; broadcasts are BROADCAST
     * plus a suffix, e.g. BROADCAST + "DOWNLOADED".
     */
    private static final String P = "com.zenbera.djpotapotaremixviral.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Body of the /audio/ handler and the chunk the slow handler repeats; a finished download must
     * equal it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 fake mp3 frames".getBytes();

    /**
     * Every local broadcast in arrival order; received() and count() scan it, and a test clears it
     * to look at one case alone.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each controller built by bound(), started() or the slow test, so tearDown can destroy them
     * all.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Set before any service is built, so each test starts with storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port, which url() reads back; backlog 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so any /audio/<name> URL gets this answer; the name only
        // keeps each test's cache item distinct.
        server.createContext("/audio/", exchange -> answer(exchange, 200, "audio/mpeg", AUDIO));
        // A 200 answer with an HTML type under a .mp3 name; the error test expects it to fail like
        // the 404.
        server.createContext("/page/", exchange -> answer(exchange, 200, "text/html", "<html></html>".getBytes()));
        server.createContext("/missing/", exchange -> answer(exchange, 404, "text/plain", "gone".getBytes()));
        server.createContext("/slow/", this::answerSlowly);
        // Handlers run on the server's own thread, so downloads really cross a socket while the
        // test thread waits.
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE", "DELETED",
                "SAVED", "LOADED")) {
            filter.addAction(BROADCAST + action);
        }
        // A filter with categories still accepts intents that carry none; adding DEFAULT also
        // admits broadcasts tagged with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying each controller stops services that would otherwise outlive the test.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Delay 0 stops at once, without waiting for an exchange still streaming from the slow
        // handler.
        server.stop(0);
    }

    @Test
    public void downloadOfBoundServiceStoresServedBytes() throws Exception {
        AudioCacheService service = bound();
        String url = url("/audio/bound.mp3");

        assertTrue(service.download(url, false, false, null));
        // download only queues a started service; running the queue finishes the transfer before
        // anything is checked.
        AppHost.runStartedServices();

        Intent downloaded = received("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertEquals(service.getPath(url), downloaded.getStringExtra(TO_PATH));
        assertTrue(service.isDownloaded(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondDownloadOfStartedServiceAnswersAlreadyInCache() throws Exception {
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(FROM_URI, url("/audio/started.mp3"));
        ServiceController<AudioCacheService> controller = started(download);
        AppHost.runStartedServices();
        assertNotNull(received("DOWNLOADED"));

        // Delivers the same DOWNLOAD intent again with start id 2; the file is cached by then, so
        // the answer is ALREADY_IN_CACHE and DOWNLOADED stays at 1.
        controller.startCommand(0, 2);
        AppHost.runStartedServices();

        AudioCacheService service = controller.get();
        Intent answer = received("ALREADY_IN_CACHE");
        assertEquals(service.getPath(url("/audio/started.mp3")), answer.getStringExtra(TO_PATH));
        assertEquals(1, count("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new URL after the cached answer still downloads, so DOWNLOADED goes from 1 to 2 and
        // foreground is stopped again.
        service.download(url("/audio/later.mp3"), false, false, null);
        AppHost.runStartedServices();
        assertEquals(2, count("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlPageAndMissingFileEndInError() throws Exception {
        AudioCacheService service = bound();
        for (String url : Arrays.asList(url("/page/page.mp3"), url("/missing/missing.mp3"))) {
            // Cleared per URL so received() sees only this URL's broadcasts.
            received.clear();
            service.download(url, false, false, null);
            AppHost.runStartedServices();

            assertNotNull(url, received("ERROR"));
            assertNull(url, received("DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isDownloaded(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void cancelDuringSlowDownloadEndsCancelled() throws Exception {
        AudioCacheService service = bound();
        String url = url("/slow/slow.mp3");
        service.download(url, false, false, null);
        // The queued FileDownloader intent is run by hand, not through AppHost, so a second intent
        // (the cancel) can reach the same instance while the first download is still streaming.
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        services.add(downloader);
        downloader.get().onStartCommand(download, 0, 1);
        // DOWNLOADING means the slow stream has begun; the main looper is idled meanwhile so
        // results posted there arrive.
        await(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);

        // The cancel arrives as another start intent for FileDownloader, handed over next with
        // start id 2.
        service.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);

        Intent change = received("STATUS_CHANGE");
        assertEquals("CANCELLED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(url, change.getStringExtra(P + "extra.FILE"));
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void deleteCacheRemovesDownloadedFile() throws Exception {
        AudioCacheService service = bound();
        String url = url("/audio/delete.mp3");
        service.download(url, false, false, null);
        AppHost.runStartedServices();
        String path = service.getPath(url);

        assertTrue(service.deleteCache(url));
        // DELETED is delivered later through the main looper, so it is awaited rather than read at
        // once.
        await(() -> received("DELETED") != null);

        assertEquals(url, received("DELETED").getStringExtra(FROM_URI));
        assertEquals(path, received("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void savedCacheIsLoadedBackBySelectCache() throws Exception {
        String url = url("/audio/saved.mp3");
        AudioCacheService saving = bound();
        saving.download(url, false, false, null);
        AppHost.runStartedServices();
        String path = saving.getPath(url);
        // Selecting another cache name keeps the items already held, as the next three assertions
        // show.
        saving.selectCache("first-name.cache");
        AppHost.runStartedServices();
        assertTrue(saving.hasItem(url));
        assertTrue(saving.isDownloaded(url));
        assertEquals(path, saving.getPath(url));
        // onStartCommand is called directly with a SAVE_CACHE intent that names the file.
        saving.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "saved.cache"), 0, 1);
        AppHost.runStartedServices();
        assertEquals("saved.cache", received("SAVED").getStringExtra(FILENAME));
        AudioCacheService.registerCache("saved.cache", null);

        AudioCacheService loading = bound();
        String early = url("/audio/early.mp3");
        loading.download(early, false, false, null);
        AppHost.runStartedServices();
        String earlyPath = loading.getPath(early);
        // Loading the saved index adds its items to those the second service already holds: the
        // URL from the first service gets its old path, and the early URL keeps its own.
        loading.selectCache("saved.cache");
        AppHost.runStartedServices();

        assertEquals("saved.cache", received("LOADED").getStringExtra(FILENAME));
        assertTrue(loading.isDownloaded(url));
        assertEquals(saving.getPath(url), loading.getPath(url));
        assertTrue(loading.hasItem(early));
        assertTrue(loading.isDownloaded(early));
        assertEquals(earlyPath, loading.getPath(early));
    }

    @Test
    public void mergeAndDeleteFoldsOtherIndexInAndDeletesIt() throws Exception {
        String otherUrl = url("/audio/other.mp3");
        // An index written straight to an app file, with capacity 8 and no listener, to be merged
        // in.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath(otherUrl, "/music/other.mp3");
        other.setDownloaded(otherUrl, true);
        other.writeTo(app, "other.cache");
        AudioCacheService service = bound();
        String own = url("/audio/own.mp3");
        service.download(own, false, false, null);
        AppHost.runStartedServices();

        // Merging reports LOADED, adds the other index's entries beside the service's own, and
        // deletes the file later, hence the await at the end.
        service.mergeAndDelete("other.cache");
        AppHost.runStartedServices();

        assertEquals("other.cache", received("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isDownloaded(otherUrl));
        assertEquals("/music/other.mp3", service.getPath(otherUrl));
        assertTrue(service.isDownloaded(own));
        await(() -> !app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void mapPastCapacityDeletesFileOfLeastRecentlyUsedItem() throws IOException {
        List<String> deletions = new ArrayList<>();
        // Capacity 2 with a listener that records each eviction as "url path deleted".
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> deletions.add(url + " " + path + " " + deleted));
        File first = downloadedItem(map, "first");
        File second = downloadedItem(map, "second");
        // Reading first makes it the most recently used, so second becomes the eviction candidate.
        map.getItem("first");

        // Setting a status on an unknown URL adds a third item, pushing the map past capacity;
        // second is dropped and its real temp file deleted.
        map.setStatus("third", CacheItem.Status.QUEUED);

        assertEquals(Arrays.asList("second " + second.getPath() + " true"), deletions);
        assertFalse(second.exists());
        assertFalse(map.contains("second"));
        assertTrue(first.exists());
        assertTrue(map.contains("first"));
    }

    private AudioCacheService bound() {
        // Created but not started; onBind returns a LocalBinder whose getService gives the same
        // instance.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        return binder.getService();
    }

    private ServiceController<AudioCacheService> started(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent)
                .create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    private File downloadedItem(AudioCacheMap map, String url) throws IOException {
        // A real file, so the map's deletion can be checked on disk.
        File file = File.createTempFile(url, ".mp3");
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);
        return file;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The last broadcast of the service with this action, or null. */
    private Intent received(String action) {
        // The last match wins, because one action can be broadcast several times; null when none
        // came.
        Intent last = null;
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            count += (BROADCAST + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Idles the main looper, so background results arrive, until done holds or 10 s have passed. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Idled once before the first check so results already posted count; then polls every 10
        // ms and fails the assertion after 10 s.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent before writing; closing the body stream ends the exchange.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Audio in small chunks, one every 50 ms for up to 10 s, until the client hangs up. */
    private void answerSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Length 0 makes the response chunked with no length; 200 chunks of 50 ms each last about
        // 10 s, and a hang-up surfaces as an IOException from a write.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int chunk = 0; chunk < 200; chunk++) {
                out.write(AUDIO);
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag the sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
