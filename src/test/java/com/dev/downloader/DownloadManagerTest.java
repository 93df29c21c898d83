package com.dev.downloader;

import static org.junit.Assert.*;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ReportTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ReportInitialization;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The engine's side: DownloadManager.init/process with a DownloadJobCallback, files served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    static { // the mirror in the config test serves https with the certificate of this store
        // JSSE reads these properties when the default SSL context is first created, so the static
        // block sets them before any TLS use in the test run.
        System.setProperty("javax.net.ssl.trustStore", DownloadManagerTest.class.getResource("server.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "orbitpw");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    private File root;

    /**
     * Collects every result delivered to one callback. all keeps them for lookup by file, and
     * queue feeds await in arrival order.
     */
    static class Events implements DownloadJobCallback {
        final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
        final List<JSONObject> all = new CopyOnWriteArrayList<>();

        @Override
        public void onFinish(JSONObject result) {
            all.add(result);
            queue.add(result);
        }

        /**
         * Polls in 50 ms steps for up to 20 s and skips results for other filenames. Each empty
         * poll advances the main looper by 50 ms and runs what is queued on the Worker looper.
         * Skipped results stay in all, so file can still find them.
         */
        JSONObject await(String filename) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                JSONObject o = queue.poll(50, TimeUnit.MILLISECONDS);
                if (null == o) {
                    // Once the 20 s deadline has passed, fails with the list of everything
                    // received so far.
                    assertTrue("no " + filename + " in " + all, System.currentTimeMillis() < end);
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the engine's time goes on
                    Shadows.shadowOf(Worker.getWorkerInstance().getLooper()).idle();
                } else if (filename.equals(o.optString("filename"))) {
                    return o;
                }
            }
        }

        /**
         * Looks only at results already received, without waiting, and returns the first match or
         * null.
         */
        JSONObject file(String name) {
            for (JSONObject o : all) {
                if (name.equals(o.optString("filename"))) {
                    return o;
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("root");
        // Gives StatFs on the root 100000 blocks, all free and available, so space queries on it
        // do not report a full disk.
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Called before every test on the same static manager, so it has to tolerate a repeated
        // init.
        DownloadManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        Shadows.shadowOf(Worker.getWorkerInstance().getLooper()).idle(); // the -202 that takes a finished job out of ingJob
        server.shutdown();
    }

    /**
     * Lower-case hex of the MD5 digest, two digits per byte (byte 0x0a gives "0a"); this is the
     * form the tests put in each file's hash field.
     */
    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /**
     * Builds one downfile entry: the URL on the mock server, the path relative to the job root,
     * the declared size and the hash. Tests that do not care about content pass an empty hash.
     */
    JSONObject file(String name, byte[] content, String hash) throws Exception {
        return new JSONObject().put("targeturl", server.url("/" + name).toString()).put("filepath", name)
                .put("size", content.length).put("hash", hash);
    }

    JSONObject job(String id, JSONObject... files) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject f : files) {
            arr.put(f);
        }
        // A plain download job. Tests reuse it and overwrite methodId, projectid, type or downfile
        // for the other commands.
        return new JSONObject().put("methodId", "download").put("projectid", "lotr").put("downloadid", id)
                .put("type", "other").put("rootpath", root.getPath()).put("downfile", arr);
    }

    /**
     * Serves body only at /path and answers 404 elsewhere. A positive rate throttles the body to
     * that many bytes per second: 50000 bytes at 10000 take about five seconds, long enough for a
     * test to act while the download runs.
     */
    void serve(final String path, final byte[] body, final long bytesPerSecond) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse r = new MockResponse();
                if (!request.getPath().equals("/" + path)) {
                    return r.setResponseCode(404);
                }
                r.setBody(new Buffer().write(body));
                return bytesPerSecond > 0 ? r.throttleBody(bytesPerSecond, 1, TimeUnit.SECONDS) : r;
            }
        });
    }

    @Test
    public void downloadsFilesToTheirPaths() throws Exception {
        final byte[] a = "first file".getBytes(StandardCharsets.UTF_8);
        // 200000 seeded random bytes give the second file a larger, repeatable body, placed in a
        // subfolder.
        final byte[] b = new byte[200000];
        new java.util.Random(1).nextBytes(b);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] body = request.getPath().equals("/a.txt") ? a : b;
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        Events ev = new Events();
        DownloadManager.process(job("set", file("a.txt", a, md5(a)), file("dir/b.bin", b, md5(b))).toString(), ev);

        // The start marker carries -1 and the end marker 0, and each file also gets its own result
        // with code 0.
        assertEquals(-1, ev.await("__DOWNLOAD_START__").getInt("code"));
        assertEquals(0, ev.await("__DOWNLOAD_END__").getInt("code"));
        assertEquals(0, ev.file("a.txt").getInt("code"));
        assertEquals(0, ev.file("dir/b.bin").getInt("code"));
        assertArrayEquals(a, Files.readAllBytes(new File(root, "a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(root, "dir/b.bin").toPath()));
    }

    @Test
    public void wrongHashAndFailedLinkEndTheJobWithFailure() throws Exception {
        byte[] a = "content".getBytes(StandardCharsets.UTF_8);
        serve("a.txt", a, 0);
        Events ev = new Events();
        // a.txt is served but its hash is wrong, and missing.txt gets 404. The job ends with code
        // 1, the files carry 3 and 1, and the file with the bad hash is not left at its path.
        DownloadManager.process(job("bad", file("a.txt", a, md5("other".getBytes())),
                file("missing.txt", a, md5(a))).toString(), ev);

        assertEquals(1, ev.await("__DOWNLOAD_END__").getInt("code"));
        assertEquals(3, ev.file("a.txt").getInt("code"));
        assertEquals(1, ev.file("missing.txt").getInt("code"));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void partlyWrittenFileIsResumedWithRange() throws Exception {
        final byte[] body = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
        JSONObject job = job("resume", file("r.txt", body, md5(body)));
        // Asks DownFile for the temporary path the manager will use for this entry, then writes
        // the first 8 bytes there, as if an earlier run had stopped partway.
        String tmpPath = DownFile.newInstance(BaseModel.newInstance(job), job.getJSONArray("downfile").getJSONObject(0),
                (short) 5).tmpfilepath;
        try (FileOutputStream out = new FileOutputStream(tmpPath)) {
            out.write(body, 0, 8);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only a request with Range bytes=8- gets the 206 tail of 12 bytes, and any other
                // request gets the whole body. The file matches either way, so the Range assertion
                // below is what proves the download resumed.
                if (!"bytes=8-".equals(request.getHeader("Range"))) {
                    return new MockResponse().setBody(new Buffer().write(body));
                }
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(body, 8, body.length - 8));
            }
        });
        Events ev = new Events();
        DownloadManager.process(job.toString(), ev);

        assertEquals(0, ev.await("__DOWNLOAD_END__").getInt("code"));
        assertEquals("bytes=8-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(body, Files.readAllBytes(new File(root, "r.txt").toPath()));
    }

    @Test
    public void oneSliceIsTheWholeFile() throws Exception {
        JSONObject job = job("one", file("s.bin", new byte[20], ""));
        DownFile df = DownFile.newInstance(BaseModel.newInstance(job), job.getJSONArray("downfile").getJSONObject(0), (short) 5);
        // Splitting a 20-byte file into 1 slice gives a single slice of all 20 bytes.
        assertEquals(20, df.split(1, 20)[0].size());
    }

    @Test
    public void fixLengthStringIsDigits() {
        assertTrue(Utils.getFixLenthString(4).matches("[0-9]{4}"));
        assertTrue(Utils.getFixLenthString(8).matches("[0-9]{8}"));
    }

    @Test
    public void ramModeBodyShorterThanTheSizeIsASizeError() throws Exception {
        // 5 bytes sent in 2-byte chunks while the entry declares 10: in RAM mode that mismatch
        // gives the file code 2.
        server.enqueue(new MockResponse().setChunkedBody("short", 2)); // no length header: the file's size is the length
        Events ev = new Events();
        DownloadManager.process(job("ram", file("m.txt", new byte[10], "")).put("rammode", "true").toString(), ev);
        assertEquals(2, ev.await("m.txt").getInt("code"));
        // Waited for so the job is over before tearDown.
        ev.await("__DOWNLOAD_END__");
    }

    @Test
    public void missingFilesOrQueuedIdAreParamErrors() throws Exception {
        byte[] big = new byte[50000];
        serve("slow.bin", big, 10000);
        Events none = new Events();
        // A job with no files is a params error with code 14.
        DownloadManager.process(job("nofiles").toString(), none);
        assertEquals(14, none.await("__DOWNLOAD_PARAMS_ERROR__").getInt("code"));

        Events first = new Events();
        DownloadManager.process(job("same", file("slow.bin", big, "")).toString(), first);
        first.await("__DOWNLOAD_START__");
        Events second = new Events();
        // Same download id as a job still running, which is also rejected with 14.
        DownloadManager.process(job("same", file("slow.bin", big, "")).toString(), second);
        assertEquals(14, second.await("__DOWNLOAD_PARAMS_ERROR__").getInt("code"));

        // Cancelling everything ends the first job so it does not outlast the test.
        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", new Events());
        first.await("__DOWNLOAD_END__");
    }

    @Test
    public void cancelAndClearAnswerAsErrorStateSays() throws Exception {
        byte[] big = new byte[50000];
        serve("slow.bin", big, 10000);
        Events idle = new Events();
        // With nothing running or queued, cancel-all answers a queue clear with 1002 and a cancel
        // with 1001.
        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", idle);
        assertEquals(1002, idle.await("__DOWNLOAD_QUEUE_CLEAR__").getInt("code"));
        assertEquals(1001, idle.await("__DOWNLOAD_CANCEL__").getInt("code"));

        Events running = new Events();
        DownloadManager.process(job("run", file("slow.bin", big, "")).toString(), running);
        running.await("__DOWNLOAD_REQUEST_START__");
        Events queued = new Events();
        // run is downloading the throttled file, so wait and wait2 queue behind it.
        DownloadManager.process(job("wait", file("slow.bin", big, "")).toString(), queued);
        Events other = new Events();
        DownloadManager.process(job("wait2", file("slow.bin", big, "")).toString(), other);

        Events byId = new Events();
        // Cancelling by id answers the caller with 0 and also sends a cancel with 0 to the
        // cancelled job's own callback.
        DownloadManager.process("{\"methodId\":\"downloadcancel\",\"downloadid\":\"wait\"}", byId);
        assertEquals(0, byId.await("__DOWNLOAD_CANCEL__").getInt("code"));
        assertEquals(0, queued.await("__DOWNLOAD_CANCEL__").getInt("code"));

        Events clear = new Events();
        // Clearing the queue cancels wait2, the one job left waiting, through its own callback.
        DownloadManager.process("{\"methodId\":\"downloadqueueclear\"}", clear);
        assertEquals(0, clear.await("__DOWNLOAD_QUEUE_CLEAR__").getInt("code"));
        assertEquals(0, other.await("__DOWNLOAD_CANCEL__").getInt("code"));

        // A cancel without an id hits the running job, which gets a cancel with 0 and then ends
        // with code 12.
        DownloadManager.process("{\"methodId\":\"downloadcancel\"}", new Events());
        assertEquals(0, running.await("__DOWNLOAD_CANCEL__").getInt("code"));
        assertEquals(12, running.await("__DOWNLOAD_END__").getInt("code"));
    }

    @Test
    public void secondJobWaitsForTheFirst() throws Exception {
        byte[] body = new byte[30000];
        // 30000 bytes at 30000 per second take about a second, so the second job is still queued
        // while the first one runs.
        serve("slow.bin", body, 30000);
        final List<String> order = new CopyOnWriteArrayList<>();
        Events first = new Events() {
            @Override
            public void onFinish(JSONObject result) {
                order.add("one " + result.optString("filename"));
                super.onFinish(result);
            }
        };
        Events second = new Events() {
            @Override
            public void onFinish(JSONObject result) {
                order.add("two " + result.optString("filename"));
                super.onFinish(result);
            }
        };
        DownloadManager.process(job("one", file("slow.bin", body, md5(body))).toString(), first);
        Events bad = new Events();
        // A job with no files between them is rejected with 14 and does not disturb the order of
        // the other two.
        DownloadManager.process(job("bad").toString(), bad);
        // Copying the entry through a string gives a separate JSONObject, so the second job writes
        // to copy.bin.
        DownloadManager.process(job("two", new JSONObject(file("slow.bin", body, md5(body)).toString())
                .put("filepath", "copy.bin")).toString(), second);

        assertEquals(0, second.await("__DOWNLOAD_END__").getInt("code"));
        // The first job's end is recorded before the second job's start: queued jobs run one at a
        // time, in order.
        assertTrue(order.toString(), order.indexOf("one __DOWNLOAD_END__") < order.indexOf("two __DOWNLOAD_START__"));
        assertTrue(new File(root, "copy.bin").exists());
        assertEquals(14, bad.await("__DOWNLOAD_PARAMS_ERROR__").getInt("code"));
    }

    @Test
    public void appendJobTakesFilesUntilItEnds() throws Exception {
        final byte[] a = "appended".getBytes(StandardCharsets.UTF_8);
        final byte[] slow = new byte[50000];
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/slow")
                        ? new MockResponse().setBody(new Buffer().write(slow)).throttleBody(5000, 1, TimeUnit.SECONDS)
                        : new MockResponse().setBody(new Buffer().write(a));
            }
        });
        Events ev = new Events();
        // Starts an append job with no files. It stays open and takes files from later
        // downloadappend commands, and the results of those files go to ev.
        DownloadManager.process(job("app").put("methodId", "downloadappendstart").put("downfile", null).toString(), ev);
        ev.await("__DOWNLOAD_START__");
        // An append command carries only the files; its own callback is a throwaway Events.
        DownloadManager.process(new JSONObject().put("methodId", "downloadappend")
                .put("downfile", new JSONArray().put(file("a1.txt", a, md5(a)))).toString(), new Events());
        assertEquals(0, ev.await("a1.txt").getInt("code"));
        DownloadManager.process(new JSONObject().put("methodId", "downloadappend")
                .put("downfile", new JSONArray().put(file("a2.txt", a, md5(a)))).toString(), new Events());
        assertEquals(0, ev.await("a2.txt").getInt("code"));
        assertArrayEquals(a, Files.readAllBytes(new File(root, "a2.txt").toPath()));

        DownloadManager.process(new JSONObject().put("methodId", "downloadappend")
                .put("downfile", new JSONArray().put(file("slow.bin", slow, ""))).toString(), new Events());
        // Takes recorded requests until the slow one arrives, so the cancel below comes while
        // slow.bin is being served.
        while (!server.takeRequest().getPath().equals("/slow.bin")) {
            // the appended files' requests come first
        }
        DownloadManager.process("{\"methodId\":\"downloadappendcancel\"}", new Events());
        // The append cancel reports through the append job's callback with this error text, and
        // the job stays open until appendend closes it with 12.
        assertEquals("append mode download cancel", ev.await("__DOWNLOAD_CANCEL__").getString("error"));
        DownloadManager.process("{\"methodId\":\"downloadappendend\"}", new Events());
        assertEquals(12, ev.await("__DOWNLOAD_END__").getInt("code"));
    }

    @Test
    public void appendCommandsAnswerTheirErrors() throws Exception {
        byte[] big = new byte[50000];
        serve("slow.bin", big, 10000);
        // With no append job open, end and cancel answer 1003 and append answers 1004.
        for (String m : new String[]{"downloadappendend", "downloadappendcancel", "downloadappend"}) {
            Events e = new Events();
            DownloadManager.process("{\"methodId\":\"" + m + "\"}", e);
            assertEquals(m.equals("downloadappend") ? 1004 : 1003, e.await("__DOWNLOAD_APPEND_ERROR__").getInt("code"));
        }
        Events running = new Events();
        DownloadManager.process(job("plain", file("slow.bin", big, "")).toString(), running);
        running.await("__DOWNLOAD_START__");
        Events busy = new Events();
        // An append start while a plain job is running gets 1006.
        DownloadManager.process(job("ap").put("methodId", "downloadappendstart").put("downfile", null).toString(), busy);
        assertEquals(1006, busy.await("__DOWNLOAD_APPEND_ERROR__").getInt("code"));
        DownloadManager.process("{\"methodId\":\"downloadcancel\"}", new Events());
        running.await("__DOWNLOAD_END__");

        Events appending = new Events();
        DownloadManager.process(job("ap").put("methodId", "downloadappendstart").put("downfile", null).toString(), appending);
        appending.await("__DOWNLOAD_START__");
        Events twice = new Events();
        // A second append start while one is already open gets 1005.
        DownloadManager.process(job("ap2").put("methodId", "downloadappendstart").put("downfile", null).toString(), twice);
        assertEquals(1005, twice.await("__DOWNLOAD_APPEND_ERROR__").getInt("code"));
        DownloadManager.process("{\"methodId\":\"downloadappendend\"}", new Events());
        assertEquals(12, appending.await("__DOWNLOAD_END__").getInt("code"));
    }

    @Test
    public void initFetchesConfigWhoseMirrorsPatchJobsUse() throws Exception {
        MockWebServer mirror = new MockWebServer();
        // Builds the mirror's TLS server from the same store the static block trusts, so the
        // client accepts the mirror's certificate.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("server.p12"), "orbitpw".toCharArray());
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "orbitpw".toCharArray());
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mirror.useHttps(ssl.getSocketFactory(), false);
        byte[] body = "patch content".getBytes(StandardCharsets.UTF_8);
        mirror.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        mirror.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String primary = "127.0.0.1:1"; // nothing listens there: only the mirror can serve
        // The first config fetch gets 500. The second gets a config that lists the mirror for the
        // unreachable primary host and turns reports off.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"FileSplit\":{\"limit\":1000000},\"HostEntry\":{\"" + primary
                + "\":[[\"127.0.0.1:" + mirror.getPort() + "\",100]]},\"Report\":{\"enable\":false}}"));

        Events failed = new Events();
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("projectid", "nocfg")
                .put("configurl", server.url("/nocfg.cfg").toString()).toString(), failed);
        // A failed config fetch is answered under the config error name with code 0.
        assertEquals(0, failed.await("__DOWNLOAD_CONFIG_ERROR__").getInt("code"));

        // Reuses failed for the second init. It still holds one result at the end, so the
        // successful init sent nothing to its callback.
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("projectid", "cfg")
                .put("configurl", server.url("/cfg.cfg").toString()).toString(), failed);
        assertEquals("/nocfg.cfg", server.takeRequest().getPath());
        assertEquals("/cfg.cfg", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        JSONObject f = new JSONObject().put("targeturl", "https://" + primary + "/p.gdl").put("filepath", "p.gdl")
                .put("size", body.length).put("hash", md5(body));
        Events ev = new Events();
        // A patch job for project cfg points at the primary host. Nothing listens there, so the
        // file can only come from the mirror that the kept config named.
        DownloadManager.process(job("patch", f).put("type", "patch").put("projectid", "cfg").toString(), ev);

        assertEquals(0, ev.await("__DOWNLOAD_END__").getInt("code"));
        assertEquals("/p.gdl", mirror.takeRequest().getPath());
        assertArrayEquals(body, Files.readAllBytes(new File(root, "p.gdl").toPath()));
        assertEquals(1, failed.all.size());
        assertEquals(2, server.getRequestCount()); // the job used the kept config
        mirror.shutdown();
    }

    @Test
    public void finishedJobReportsToTheConfigUrlAndFailedReportsAreSentAgain() throws Exception {
        final byte[] body = "reported".getBytes(StandardCharsets.UTF_8);
        final String cfg = "{\"Report\":{\"enable\":true,\"url\":\"" + server.url("/report") + "\"}}";
        // Waits up to 10 s (200 × 50 ms) for calls still running on the shared download client to
        // end, so their requests do not reach this test's dispatcher.
        for (int i = 0; i < 200 && DownloadClient.getClient(null).dispatcher().runningCallsCount() > 0; ++i) {
            Thread.sleep(50); // the reports of earlier tests' jobs (to the default URL) end first
        }
        SpUtil.init(RuntimeEnvironment.getApplication()); // no failed report of theirs: the preferences of a new start
        server.setDispatcher(new Dispatcher() {
            int reports = 0;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/rep.cfg")) {
                    return new MockResponse().setBody(cfg);
                }
                if (request.getPath().equals("/report")) {
                    // The first report gets 500 and later ones get 200, so the first send fails
                    // and is kept for resending.
                    return new MockResponse().setResponseCode(1 == ++reports ? 500 : 200);
                }
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        DownloadManager.process(new JSONObject().put("methodId", "downloadinit").put("projectid", "rep")
                .put("configurl", server.url("/rep.cfg").toString()).toString(), new Events());
        assertEquals("/rep.cfg", server.takeRequest().getPath());
        Events ev = new Events();
        DownloadManager.process(job("rep", file("f.txt", body, md5(body))).put("projectid", "rep").toString(), ev);
        assertEquals(0, ev.await("__DOWNLOAD_END__").getInt("code"));

        // Skips the config and file requests until the report arrives.
        RecordedRequest report = server.takeRequest(10, TimeUnit.SECONDS);
        while (!report.getPath().equals("/report")) {
            report = server.takeRequest(10, TimeUnit.SECONDS);
        }
        JSONObject sent = new JSONObject(report.getBody().readUtf8());
        assertEquals("rep", sent.getString("project"));
        assertEquals(0, sent.getInt("status"));
        // Polls up to 5 s for the stored fail count to reach 1, which shows the failed report was
        // saved before the resend is triggered.
        for (int i = 0; i < 100 && !"1".equals(SpUtil.getString("report_fail_cnt", "0")); ++i) {
            Thread.sleep(50);
        }
        ReportInitialization.doInitially(); // what the next init does
        RecordedRequest again = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/report", again.getPath());
        JSONObject resent = new JSONObject(again.getBody().readUtf8());
        // The resent report is flagged as a resend and keeps the first report's orbit_id.
        assertEquals("true", resent.getString("resend"));
        assertEquals(sent.getString("orbit_id"), resent.getString("orbit_id"));
    }

    @Test
    public void resentReportsGiveTheirConnectionBack() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));
        String record = new JSONObject().put("__target_url", server.url("/report").toString()).toString();
        // Each resend posts the stored record to its __target_url, and both calls report success.
        assertTrue(ReportTask.resend(record));
        assertTrue(ReportTask.resend(record));
        server.takeRequest();
        assertEquals(1, server.takeRequest().getSequenceNumber()); // over the first one's connection
    }

    @Test
    public void optionsAreSetAndAnswered() throws Exception {
        Events ev = new Events();
        // Options are set and then read back through the same callback. The second set below puts
        // netlimit 0 and mode default back before the test ends, and the version answer shows
        // them.
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"netlimit\":600000,\"mode\":\"low\"}}", ev);
        DownloadManager.process("{\"methodId\":\"downloadgetoptions\"}", ev);
        JSONObject got = ev.await("__DOWNLOAD_OPTIONS__");
        assertEquals(600000, got.getJSONObject("options").getInt("netlimit"));
        assertEquals("low", got.getJSONObject("options").getString("mode"));
        DownloadManager.process("{\"methodId\":\"downloadsetoptions\",\"options\":{\"netlimit\":0,\"mode\":\"default\"}}", ev);
        DownloadManager.process("{\"methodId\":\"downloadversion\"}", ev);
        JSONObject version = ev.await("__DOWNLOAD_OPTIONS__");
        assertEquals("3.6.0", version.getString("version"));
        assertEquals(0, version.getJSONObject("options").getInt("netlimit"));
    }

    @Test
    public void sessionIdIsTheRunningJobs() throws Exception {
        serve("slow.bin", new byte[50000], 10000);
        // With no job running, the session id is empty.
        assertEquals("", DownloadManager.getCurrentSessionId());
        Events ev = new Events();
        DownloadManager.process(job("sess", file("slow.bin", new byte[50000], "")).toString(), ev);
        String orbitId = ev.await("__DOWNLOAD_REQUEST_START__").getString("orbitid");
        String session = DownloadManager.getCurrentSessionId();
        assertFalse(session.isEmpty());
        // A running job's orbitid starts with the current session id.
        assertTrue(orbitId.startsWith(session));
        DownloadManager.process("{\"methodId\":\"downloadcancel\"}", ev);
        ev.await("__DOWNLOAD_END__");
        // The session id is cleared after the end result, so the test polls for up to 2 s (100 ×
        // 20 ms).
        for (int i = 0; i < 100 && !DownloadManager.getCurrentSessionId().isEmpty(); ++i) {
            Thread.sleep(20);
        }
        assertEquals("", DownloadManager.getCurrentSessionId());
    }
}
