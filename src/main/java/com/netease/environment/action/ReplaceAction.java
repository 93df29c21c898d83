/*
 * Masks matched words in a string and reports the outcome as JSON. The source is optionally
 * Unicode-normalized, and every pattern from RegexGetter is run over sourceWithoutT. Each matched
 * index range is flagged, then the output is rebuilt from the normalized text, with each run of
 * flagged characters turned into one copy of SdkData's replacement text. Interrupt checks before
 * and during matching return time-out results.
 */
package com.netease.environment.action;

import android.content.Context;

import com.netease.environment.config.LogConfig;
import com.netease.environment.config.ReplaceWordsReturn;
import com.netease.environment.config.SdkData;
import com.netease.environment.model.RegexGetter;
import com.netease.environment.utils.JsonUtils;
import com.netease.environment.utils.LogUtils;
import com.netease.environment.utils.UnicodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceAction {

	private static final String TAG = "ReplaceAction";

	public static String ReplaceWordsFast(Context context, String source, String sourceWithoutT) {
		String inputForRegex;

		if (SdkData.getNormalize()) {
			inputForRegex = UnicodeUtils.normalize(source);
		} else {
			inputForRegex =source;
		}

		// Match positions found in sourceWithoutT are used as indexes into inputForRegex, so both
		// must have the same length; otherwise the result is tagged R_1.
		if (inputForRegex.length() != sourceWithoutT.length()) {
			LogUtils.info(TAG, "source length:" + inputForRegex.length()
					+ " format length:" +  sourceWithoutT.length());
			return JsonUtils.getResultJsonString(100, "param illegal", "-1", ReplaceWordsReturn.RETURN_1);
		}
		
		try {
			
			LogUtils.info(TAG, "replace words fast mode");
			// Thread.interrupted() also clears the thread's interrupt flag, so each check consumes
			// the interrupt it reports.
			if (Thread.interrupted()) {
				return JsonUtils.getResultJsonString(100, "time out", "-1", ReplaceWordsReturn.RETURN_6);
			}
			
			
			Map<String,Pattern> replacePatternMap = RegexGetter.getReplacePatternMap(context);
			int length = sourceWithoutT.length();
			int[] flagArray = new int[length];//if flagArray[index] is 0, the char is kept, if it is 1, it is replaced.
			List<String> keyList = new ArrayList<String>();

			for (Map.Entry<String, Pattern> entry : replacePatternMap.entrySet()) {
				String keyword = entry.getKey();
				Pattern pattern = entry.getValue();

				Matcher matcher = pattern.matcher(sourceWithoutT);
				boolean result = false;
				while (matcher.find()) {
					int start = matcher.start();
					int end = matcher.end();
					String group = matcher.group();
					LogUtils.info(TAG, "the regex " + keyword + " matches " + group + " at "
							+ start + " to " + end);
					// This bounds check keeps flagArray writes inside the array; zero-length
					// matches flag nothing but still count as a hit for the keyword.
					if (start >= 0 && end > start && length >= end) {

						for (int i = start; i < end; i++) {
							flagArray[i] = 1;
						}
					}
					if (Thread.interrupted()){
						return JsonUtils.getResultJsonString(100, "time out",
								"-1", ReplaceWordsReturn.RETURN_2);
					}
					result = true;
				}
				// Map keys are distinct, so each keyword whose pattern matched at least once is
				// listed exactly once.
				if (result) {
					keyList.add(keyword);
				}
			}
			StringBuilder builder = new StringBuilder();
			int lastStatus = 0;
			for (int index = 0; index < length; ++index) {
				if (0 == flagArray[index]) {
					builder.append(inputForRegex.charAt(index));
				} else if (1 == flagArray[index]) {
					// Only a 0-to-1 transition emits the replacement. For example, "abcd" with
					// flags 0,1,1,0 and replacement "*" gives "a*d".
					if (0 == lastStatus) {//change 0 to 1
						builder.append(SdkData.getReplaceData());
					}
				}
				lastStatus = flagArray[index];
			}
			String resultString = builder.toString();
			// If the rebuilt text equals the input, the result is reported as a pass.
			if (!inputForRegex.equals(resultString)) {
				return JsonUtils.getResultJsonString(206, resultString,
						keyList, ReplaceWordsReturn.RETURN_3);
			} else {
				return JsonUtils.getResultJsonString(200, "pass",
						"-1", ReplaceWordsReturn.RETURN_4);
			}
		} catch(Exception e){
			LogConfig.saveExceptionLog(e, "fast");
			LogUtils.error(TAG, "exception when run in replace words fast mode");
			LogUtils.info(TAG, e.toString());
			return JsonUtils.getExceptionJsonString(e, ReplaceWordsReturn.RETURN_5);
		}
	}
    
}
