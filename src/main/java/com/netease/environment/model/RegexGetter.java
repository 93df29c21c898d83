/*
 * Loads the review rules and keeps them compiled in memory by kind. update posts the game id to
 * the host and decrypts and parses the answer. An answer that parses is saved; otherwise the saved
 * file is used instead, and the resulting map is swapped in whole. Parsing also sets the normalize
 * and replacement options in SdkData, and getPatternMap is what the reviews read.
 */
package com.netease.environment.model;

import android.content.Context;

import com.netease.environment.config.LogConfig;
import com.netease.environment.config.SdkData;
import com.netease.environment.http.HttpPost;
import com.netease.environment.utils.Base64Utils;
import com.netease.environment.utils.LogUtils;
import com.netease.environment.utils.RC4Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The game's review rules: named regular expressions per kind, served by the review host as
 * {"nickname":{id:regex,..},"replace":{..},"intercept":{..},"remind":{..},"normalize":bool,"replaceData":".."}
 * encrypted with the secret key (RC4Utils), and kept so in the app's files for the next start.
 */
public class RegexGetter {
    private static final String TAG = "RegexGetter";
    public static final String FILE_NAME = "envsdk_regex";
    public static final String REGEX_PATH = "/regex";
    public static final String NICKNAME = "nickname";
    public static final String REPLACE = "replace";
    public static final String INTERCEPT = "intercept";
    public static final String REMIND = "remind";
    private static final String[] KINDS = {NICKNAME, REPLACE, INTERCEPT, REMIND};

    /**
     * update replaces this map as a whole, and volatile lets the review thread see the new map
     * once it is assigned.
     */
    private static volatile Map<String, Map<String, Pattern>> sPatterns =
            new HashMap<String, Map<String, Pattern>>();

    /**
     * Fetches the rules from the review host; an answer that holds rules replaces the saved ones,
     * else the saved ones are used (none saved: everything passes).
     */
    public static void update(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // A null answer skips parsing and goes straight to the saved file.
        String answer = HttpPost.post(SdkData.getHost() + REGEX_PATH, "gameId=" + SdkData.getGameId());
        // parse decrypts with the secret key; any failure there, even a single regex that does not
        // compile, gives null, and the answer is treated as holding no rules.
        Map<String, Map<String, Pattern>> patterns = answer == null ? null : parse(answer);
        if (patterns != null) {
            // The answer text is saved unchanged and only after it parsed, so an answer that fails
            // to parse never overwrites a saved copy.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(answer.getBytes());
            } catch (IOException e) {
                LogConfig.saveExceptionLog(e, TAG);
            }
        } else if (file.exists()) {
            LogUtils.info(TAG, "no rules from the host, the saved ones are used");
            // The saved bytes are turned back into a string and parsed the same way, which also
            // reapplies the saved options to SdkData.
            patterns = parse(new String(Base64Utils.fileToByte(file.getPath())));
        }
        // With neither a usable answer nor a usable file the map is emptied, so earlier rules are
        // dropped and reviews find no matches.
        sPatterns = patterns == null ? new HashMap<String, Map<String, Pattern>>() : patterns;
    }

    public static Map<String, Pattern> getReplacePatternMap(Context context) {
        return getPatternMap(context, REPLACE);
    }

    public static Map<String, Pattern> getPatternMap(Context context, String kind) {
        Map<String, Pattern> map = sPatterns.get(kind);
        // An unknown kind, or no rules at all, gives an empty map, so callers never get null.
        return map == null ? Collections.<String, Pattern>emptyMap() : map;
    }

    private static Map<String, Map<String, Pattern>> parse(String encrypted) {
        try {
            JSONObject rules = new JSONObject(RC4Utils.decryptData(encrypted, SdkData.getSecretKey()));
            Map<String, Map<String, Pattern>> patterns = new HashMap<String, Map<String, Pattern>>();
            // Every kind in KINDS gets a map, empty when the JSON lacks it. LinkedHashMap keeps
            // the ids in the order keys() returns them, and that order decides which rule
            // findMatch reports first.
            for (String kind : KINDS) {
                Map<String, Pattern> map = new LinkedHashMap<String, Pattern>();
                JSONObject regex = rules.optJSONObject(kind);
                if (regex != null) {
                    for (Iterator<String> ids = regex.keys(); ids.hasNext(); ) {
                        String id = ids.next();
                        map.put(id, Pattern.compile(regex.getString(id)));
                    }
                }
                patterns.put(kind, map);
            }
            // The options are set only after every pattern compiled; missing keys give false and
            // "*".
            SdkData.setRuleOptions(rules.optBoolean("normalize", false), rules.optString("replaceData", "*"));
            return patterns;
        } catch (Exception e) {
            LogConfig.saveExceptionLog(e, TAG);
            return null;
        }
    }
}
