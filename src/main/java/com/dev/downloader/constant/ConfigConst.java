/*
 * Holds two built-in JSON configuration texts, one per area, each with a file split limit, an
 * empty host entry map, fixed host-to-address resolve lists and a report endpoint; getConfig picks
 * one of them and fills in the project id.
 */
package com.dev.downloader.constant;

public class ConfigConst {
  private static final String DOMESTIC = "{\n" +
      "    \"FileSplit\":{\n" +
      "        \"limit\": 1099511627776\n" +
      "    },\n" +
      "    \"HostEntry\":{},\n" +
      "    \"HostResolve\":{\n" +
      "        \"httpdns.domestic.example\":[\n" +
      "            \"203.0.113.1\"\n" +
      "        ],\n" +
      "        \"${PROJECTID}.update.domestic.example\":[\n" +
      "            \"203.0.113.2\",\n" +
      "            \"203.0.113.2\"\n" +
      "        ]\n" +
      "    },\n" +
      "    \"Report\":{\n" +
      "        \"enable\":true,\n" +
      "        \"url\":\"https://report.domestic.example/sdk\"\n" +
      "    }\n" +
      "}\n";
  private static final String OVERSEA = "{\n" +
      "    \"FileSplit\":{\n" +
      "        \"limit\": 1099511627776\n" +
      "    },\n" +
      "    \"HostEntry\":{},\n" +
      "    \"HostResolve\":{\n" +
      "        \"httpdns.oversea.example\":[\n" +
      "            \"203.0.113.3\", \"203.0.113.4\"\n" +
      "        ],\n" +
      "        \"${PROJECTID}.update.oversea.example\":[\n" +
      "            \"203.0.113.5\",\"203.0.113.5\",\"203.0.113.5\"\n" +
      "        ]\n" +
      "    },\n" +
      "    \"Report\":{\n" +
      "        \"enable\":true,\n" +
      "        \"url\":\"https://report.oversea.example/sdk\"\n" +
      "    }\n" +
      "}\n";

  /**
   * Any area of zero or below selects the domestic text and any positive area the oversea one;
   * every ${PROJECTID} placeholder in the chosen text is replaced, so project "abc" gives the host
   * key "abc.update.domestic.example".
   */
  public static String getConfig(String projectId,int area){
    if(area<=0)
      return DOMESTIC.replace("${PROJECTID}",projectId);
    return OVERSEA.replace("${PROJECTID}",projectId);
  }
}
