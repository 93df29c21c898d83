package com.dev.downloader;

import static org.junit.Assert.*;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The engine's side: DownloadManager.init/process with a DownloadJobCallback, files served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    private File root;

    static class Events implements DownloadJobCallback {
        final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
        final List<JSONObject> all = new CopyOnWriteArrayList<>();

        @Override
        public void onFinish(JSONObject result) {
            all.add(result);
            queue.add(result);
        }

        JSONObject await(String filename) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                JSONObject o = queue.poll(50, TimeUnit.MILLISECONDS);
                if (null == o) {
                    assertTrue("no " + filename + " in " + all, System.currentTimeMillis() < end);
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the engine's time goes on
                } else if (filename.equals(o.optString("filename"))) {
                    return o;
                }
            }
        }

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
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        DownloadManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    JSONObject file(String name, byte[] content, String hash) throws Exception {
        return new JSONObject().put("targeturl", server.url("/" + name).toString()).put("filepath", name)
                .put("size", content.length).put("hash", hash);
    }

    JSONObject job(String id, JSONObject... files) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject f : files) {
            arr.put(f);
        }
        return new JSONObject().put("methodId", "download").put("projectid", "lotr").put("downloadid", id)
                .put("type", "other").put("rootpath", root.getPath()).put("downfile", arr);
    }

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
        String tmpPath = DownFile.newInstance(BaseModel.newInstance(job), job.getJSONArray("downfile").getJSONObject(0),
                (short) 5).tmpfilepath;
        try (FileOutputStream out = new FileOutputStream(tmpPath)) {
            out.write(body, 0, 8);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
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
    public void missingFilesOrQueuedIdAreParamErrors() throws Exception {
        byte[] big = new byte[50000];
        serve("slow.bin", big, 10000);
        Events none = new Events();
        DownloadManager.process(job("nofiles").toString(), none);
        assertEquals(14, none.await("__DOWNLOAD_PARAMS_ERROR__").getInt("code"));

        Events first = new Events();
        DownloadManager.process(job("same", file("slow.bin", big, "")).toString(), first);
        first.await("__DOWNLOAD_START__");
        Events second = new Events();
        DownloadManager.process(job("same", file("slow.bin", big, "")).toString(), second);
        assertEquals(14, second.await("__DOWNLOAD_PARAMS_ERROR__").getInt("code"));

        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", new Events());
        first.await("__DOWNLOAD_END__");
    }

    @Test
    public void cancelAndClearAnswerAsErrorStateSays() throws Exception {
        byte[] big = new byte[50000];
        serve("slow.bin", big, 10000);
        Events idle = new Events();
        DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", idle);
        assertEquals(1002, idle.await("__DOWNLOAD_QUEUE_CLEAR__").getInt("code"));
        assertEquals(1001, idle.await("__DOWNLOAD_CANCEL__").getInt("code"));

        Events running = new Events();
        DownloadManager.process(job("run", file("slow.bin", big, "")).toString(), running);
        running.await("__DOWNLOAD_REQUEST_START__");
        Events queued = new Events();
        DownloadManager.process(job("wait", file("slow.bin", big, "")).toString(), queued);
        Events other = new Events();
        DownloadManager.process(job("wait2", file("slow.bin", big, "")).toString(), other);

        Events byId = new Events();
        DownloadManager.process("{\"methodId\":\"downloadcancel\",\"downloadid\":\"wait\"}", byId);
        assertEquals(0, byId.await("__DOWNLOAD_CANCEL__").getInt("code"));
        assertEquals(0, queued.await("__DOWNLOAD_CANCEL__").getInt("code"));

        Events clear = new Events();
        DownloadManager.process("{\"methodId\":\"downloadqueueclear\"}", clear);
        assertEquals(0, clear.await("__DOWNLOAD_QUEUE_CLEAR__").getInt("code"));
        assertEquals(0, other.await("__DOWNLOAD_CANCEL__").getInt("code"));

        DownloadManager.process("{\"methodId\":\"downloadcancel\"}", new Events());
        assertEquals(0, running.await("__DOWNLOAD_CANCEL__").getInt("code"));
        assertEquals(12, running.await("__DOWNLOAD_END__").getInt("code"));
    }

    @Test
    public void secondJobWaitsForTheFirst() throws Exception {
        byte[] body = new byte[30000];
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
        DownloadManager.process(job("bad").toString(), bad);
        DownloadManager.process(job("two", new JSONObject(file("slow.bin", body, md5(body)).toString())
                .put("filepath", "copy.bin")).toString(), second);

        assertEquals(0, second.await("__DOWNLOAD_END__").getInt("code"));
        assertTrue(order.toString(), order.indexOf("one __DOWNLOAD_END__") < order.indexOf("two __DOWNLOAD_START__"));
        assertTrue(new File(root, "copy.bin").exists());
        assertEquals(14, bad.await("__DOWNLOAD_PARAMS_ERROR__").getInt("code"));
    }
}
