/*
 * Starts the Client activity under Robolectric, takes the envsdk plugin from it and has it load
 * its banned-word rules from a MockWebServer, then reads each review answer as JSON. Rules are
 * RC4-encrypted with KEY both over the wire and in the saved file under the app's files dir, so
 * each test encrypts RULES before enqueueing it. setUp clears the recorded engine calls and starts
 * the host before any startWithRules call, and tearDown shuts it down. heard polls EngineCalls for
 * answers that the async reviews deliver to the engine later.
 */
package com.netease.neox;

import static org.junit.Assert.*;

import com.netease.environment.model.RegexGetter;
import com.netease.environment.utils.MD5Utils;
import com.netease.environment.utils.RC4Utils;
import com.netease.lotr.Client;

import engine.EngineCalls;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The engine's banned-word review: PluginEnvSDK as Client starts it, the rules served by a review host on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class PluginEnvSDKTest {
    static final String KEY = "secret-key";
    /**
     * Four rule groups (nickname, replace, intercept and remind), each mapping a rule id to a
     * regex; the remind pattern is qq\\d+ in the JSON text and qq\d+ once parsed, so it matches qq
     * followed by digits.
     */
    static final String RULES = "{\"nickname\":{\"N7\":\"gm|admin\"},\"replace\":{\"R1\":\"fool\",\"R2\":\"sh[i1]t\"},"
            + "\"intercept\":{\"I3\":\"buy gold\"},\"remind\":{\"M4\":\"qq\\\\d+\"}}";
    /**
     * JUnit makes a new instance for each test, so each test gets its own server with an empty
     * answer queue.
     */
    MockWebServer host = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        EngineCalls.clear();
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    /**
     * Exactly one answer is enqueued before the activity is built, because initSdk fetches the
     * rules while it runs; initSdk must return true even when that answer is not rules, as the
     * restart test relies on.
     */
    PluginEnvSDK startWithRules(String answer) {
        host.enqueue(new MockResponse().setBody(answer));
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        PluginEnvSDK env = (PluginEnvSDK) client.getPlugin("envsdk");
        assertTrue(env.initSdk("g37", KEY, "http://127.0.0.1:" + host.getPort()));
        return env;
    }

    static JSONObject json(String answer) throws Exception {
        return new JSONObject(answer);
    }

    @Test
    public void initLoadsRulesFromHost() throws Exception {
        PluginEnvSDK env = startWithRules(RC4Utils.encryptData(RULES, KEY));
        env.enableLog(true);
        // 201 is the banned-nickname answer, here from rule N7 matching gm.
        assertEquals(201, json(env.reviewNickname("gm")).getInt("code"));
        // takeRequest yields the rules fetch that initSdk made: a form POST to /regex whose body
        // holds only the game id.
        RecordedRequest request = host.takeRequest();
        assertEquals("POST /regex HTTP/1.1", request.getRequestLine());
        assertEquals("gameId=g37", request.getBody().readUtf8());
        // The fetched rules are stored still encrypted under RegexGetter.FILE_NAME, and decrypting
        // the file with KEY must give back RULES exactly.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), RegexGetter.FILE_NAME);
        assertEquals(RULES, RC4Utils.decryptData(new String(Files.readAllBytes(saved.toPath())), KEY));
    }

    @Test
    public void reviewNickname() throws Exception {
        PluginEnvSDK env = startWithRules(RC4Utils.encryptData(RULES, KEY));
        JSONObject pass = json(env.reviewNickname("frodo"));
        assertEquals(200, pass.getInt("code"));
        assertEquals("pass", pass.getString("message"));
        // the_admin only contains admin, so the nickname pattern gm|admin matches anywhere in the
        // name, not just whole names.
        JSONObject banned = json(env.reviewNickname("the_admin"));
        assertEquals(201, banned.getInt("code"));
        assertEquals("N7", banned.getString("regularId"));
        // Empty input is answered with 100 before any rule is tried.
        JSONObject empty = json(env.reviewNickname(""));
        assertEquals(100, empty.getInt("code"));
        assertEquals("empty input", empty.getString("message"));
    }

    @Test
    public void reviewWords() throws Exception {
        PluginEnvSDK env = startWithRules(RC4Utils.encryptData(RULES, KEY));
        // Only the first argument is reviewed; the third holds a banned word yet the answer is
        // still 200.
        assertEquals(200, json(env.reviewWords("hello there", "101", "shit")).getInt("code"));
        // Both replace rules hit: fool by R1, and both sh1t and shit by R2 through [i1]; each
        // match becomes one star, and R2 is listed once although it matched twice.
        JSONObject replaced = json(env.reviewWords("you fool, sh1t and shit", "101", "sam"));
        assertEquals(206, replaced.getInt("code"));
        assertEquals("you *, * and *", replaced.getString("message"));
        assertEquals("[\"R1\",\"R2\"]", replaced.getJSONArray("regularIds").toString());
        // Intercept outranks replace: the text also holds fool, yet the answer is 202 naming only
        // I3.
        JSONObject intercepted = json(env.reviewWords("buy gold, fool", "101", "sam"));
        assertEquals(202, intercepted.getInt("code"));
        assertEquals("I3", intercepted.getString("regularId"));
        // 203 is the remind answer; qq12345 matches qq\d+.
        JSONObject remind = json(env.reviewWords("add qq12345", "101", "sam"));
        assertEquals(203, remind.getInt("code"));
        assertEquals("M4", remind.getString("regularId"));
    }

    /**
     * Polls the engine call log up to 500 times, 10 ms apart (about five seconds), for a call
     * beginning with name(id, and returns what lies between that prefix and the final parenthesis;
     * for example NativeOnReviewNickName(3, {...}) gives {...}.
     */
    static String heard(String name, int id) throws Exception {
        String prefix = name + "(" + id + ", ";
        for (int i = 0; i < 500; i++) {
            // Returns on the first matching call, so any later duplicate is ignored.
            for (String call : EngineCalls.named(prefix)) return call.substring(prefix.length(), call.length() - 1);
            Thread.sleep(10);
        }
        throw new AssertionError(prefix + " never reached the engine");
    }

    @Test
    public void asyncReviewsReachTheEngine() throws Exception {
        PluginEnvSDK env = startWithRules(RC4Utils.encryptData(RULES, KEY));
        // Async reviews return a request id at once; the two ids must differ because heard picks
        // each answer by its id.
        int nick = env.reviewNicknameAsync("gm");
        // The argument order differs from reviewWords: the text to review comes last here, and its
        // fool becomes a star.
        int words = env.reviewWordsAsync("30", "world", "what a fool");
        assertNotEquals(nick, words);
        JSONObject nickAnswer = json(heard("NativeOnReviewNickName", nick));
        assertEquals("N7", nickAnswer.getString("regularId"));
        JSONObject wordsAnswer = json(heard("NativeOnReviewWords", words));
        assertEquals(206, wordsAnswer.getInt("code"));
        assertEquals("what a *", wordsAnswer.getString("message"));
    }

    @Test
    public void restartReviewsWithSavedRules() throws Exception {
        // The first start saves RULES to the files dir.
        startWithRules(RC4Utils.encryptData(RULES, KEY));
        // the host answers what is not rules: the saved ones stay
        PluginEnvSDK env = startWithRules("<html>busy</html>");
        assertEquals(201, json(env.reviewNickname("admin")).getInt("code"));
        // After shutdown nothing listens on the port, so the third start cannot fetch anything,
        // and its initSdk result is not asserted.
        host.shutdown();
        // the host cannot be reached
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        env = (PluginEnvSDK) client.getPlugin("envsdk");
        env.initSdk("g37", KEY, "http://127.0.0.1:" + host.getPort());
        // Both nickname and replace rules now come from the saved file.
        assertEquals(201, json(env.reviewNickname("admin")).getInt("code"));
        assertEquals(206, json(env.reviewWords("fool", "1", "sam")).getInt("code"));
    }

    @Test
    public void fileMd5KeepsLeadingZeros() throws Exception {
        // The expected digest begins with a zero, so the hex form must keep all 32 digits rather
        // than drop the leading one.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ring");
        Files.write(file.toPath(), "ring12".getBytes());
        assertEquals("05ebf5168bbf4fe678262ce31752c661", MD5Utils.getFileMD5(file));
    }
}
