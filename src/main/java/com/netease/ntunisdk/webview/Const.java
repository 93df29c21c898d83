/*
 * Holds only static constants shared by the protocol web view code, with no methods or state. They
 * include field and key names, HTTP header names and values, file and resource names, endpoint
 * addresses, and placeholder tags. It also holds the HTML and JavaScript templates that callers
 * fill in with String.format. Each value matters only where other code reads, compares or formats
 * it, so changing a string changes the text that code sends, matches or renders.
 */
package com.netease.ntunisdk.webview;

public final class Const {
    public static final String COUNTRY = "country";
    public static final String WEB_URL = "webURL";

    public static final String EMPTY = "empty";
    public static final String BASE_PROTOCOL = "base_protocol";
    public static final String SUPPORT_BROWSER = "supportBrowser";

    public static final String LAUNCHER_LOCAL_PROTOCOL = "local_protocol_default.zip";

    public static final String DATA = "data";
    public static final String HASH = "Hash";
    public static final String APP_KEY = "app_key";
    public static final String GAMEID = "gameid";
    public static final String PROTOCOL_NAME = "ProtocolName";
    public static final String PROTOCOL_URL = "ProtocolUrl";
    public static final String APP_CHANNEL = "app_channel";
    public static final String PROTOCOL = "protocol";
    public static final String PROTOCOL_DEFAULT = "https://terms-cdn.example/api/template/v89/latest.json";
    public static final String PLATFORM = "platform";

    public static final String UI_STYLE = "UiStyle";

    public static final String FULL_TEXT_BASE64_HTTPS_URL = "FullTextBase64HttpsUrl";
    public static final String HASH_UPDATE = "HashUpdate";
    public static final String FULL_TEXT_UPDATE_BASE64_HTTPS_URL = "FullTextUpdateBase64HttpsUrl";
    public static final String PREV_MAJOR_CHANGE_ID = "PrevMajorChangeId";
    public static final String HASH_THANKS = "HashThanks";
    public static final String FULL_TEXT_THANKS_BASE64_HTTPS_URL = "FullTextThanksBase64HttpsUrl";

    /**
     * Standard HTTP conditional-request header; its value is a Last-Modified time the server sent
     * earlier, so the server can answer 304 when the resource has not changed since then.
     */
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    public static final String CHANNEL_ID = "channel_id";
    public static final String CLASS_LIST = "class_list";
    public static final String PROTOCOL_APP_CHANNEL = "protocolAppChannel";
    public static final String PROJECT = "project";
    public static final String I18N = "i18n";
    public static final String SCENES = "Scenes";

    public static final String HIDE_LOGO = "hide_logo";
    public static final String ALIAS = "Alias";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String ID = "Id";
    public static final String PARENT_ID = "ParentId";
    public static final String IS_MINOR_CHANGE = "IsMinorChange";
    public static final String TEXT_ALIGN = "TextAlign";
    public static final String VERSION_ID = "VersionId";
    public static final String IDENTIFIER = "Identifier";
    public static final String SUB_PROTOCOL = "SubProtocol";
    /**
     * Sent with ACCEPT_ENCODING_GZIP to request a gzip-compressed body, which then has to be
     * decompressed before it can be parsed.
     */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ACCEPT_ENCODING_GZIP = "gzip";
    /**
     * Attribute text inserted into the first %s slot, inside the html tag, of either HTML
     * template, which sets right-to-left layout for the page.
     */
    public static final String HTML_RTL = "dir=\"rtl\" lang=\"\"";
    /**
     * Format arguments in order are the html tag attributes, an int viewport width for %d, and the
     * body markup; for example, String.format(HTML_TEMPLATE, HTML_RTL, 360, body) yields a
     * right-to-left page laid out 360 CSS pixels wide. A non-integer width makes %d throw
     * IllegalFormatConversionException.
     */
    public static final String HTML_TEMPLATE = "<!DOCTYPE html>\n<html %s><head><meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=%d\"/></head><body style=\"word-wrap:break-word;\">%s</body></html>";

    /**
     * Takes only two arguments, the html attributes and then the body, because the viewport is
     * fixed to the device width with user zoom disabled.
     */
    public static final String HTML_TEMPLATE_OLD = "<!DOCTYPE html >\n" +
            "<html %s>\n" +
            "<head>\n" +
            "<meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=0\"/></head><body style=\"word-wrap:break-word;\">%s</body></html>";

    /**
     * Formatted with an integer zoom factor; for example, 2 yields zoom = '2' on the root element.
     * Passing 1.5 makes %d throw, so fractional zoom cannot be expressed through this template.
     */
    public static final String HTML_ZOOM_SCRIPT = "document.querySelector(\"html\").style.zoom = '%d'";
    /**
     * Keyboard navigation for the page, using currentFocus as a cursor where 100 marks the confirm
     * button, 101 marks the cancel button, and 0 upward index the links. It starts at -1 even
     * though confirm gets the first focus, because the onfocus handler is attached after that
     * focus. With three links, ArrowDown from the start focuses links 0, 1 and 2 and then the
     * confirm button (100), and after that it does nothing. ArrowUp from either button jumps to
     * link 0, otherwise it moves one link back. ArrowRight focuses confirm, and ArrowLeft moves to
     * cancel.
     */
    public static final String HTML_FOCUS_SCRIPT = "document.body.focus();\n" +
        "var btnList = document.getElementsByClassName(\"btn confirm-btn\");\n" +
        "var cancelBtnList = document.getElementsByClassName(\"btn cancel-btn\");\n" +
        "var currentFocus = -1;\n" +
        "if (btnList.length > 0) {\n" +
        "    btnList[0].setAttribute(\"tabIndex\", 1);\n" +
        "    btnList[0].focus();\n" +
        "    btnList[0].onfocus = function(e){\n" +
        "        currentFocus = 100;\n" +
        "    }\n" +
        "}\n" +
        "\n" +
        "if (cancelBtnList.length > 0) {\n" +
        "    cancelBtnList[0].setAttribute(\"tabIndex\", 2);\n" +
        "    cancelBtnList[0].onfocus = function(e){\n" +
        "        currentFocus = 101;\n" +
        "    }\n" +
        "}\n" +
        "\n" +
        "var aLinkList = document.getElementsByTagName(\"a\");\n" +
        "for (var i = 0; i < aLinkList.length; i++) {\n" +
        "    aLinkList[i].setAttribute(\"tabIndex\", 2);\n" +
        "    aLinkList[i].onfocus = function(e){\n" +
        "    }\n" +
        "}\n" +
        "document.onkeydown = function(event) {\n" +
        "    var key = event.key;\n" +
        "    if (key == \"ArrowUp\") {\n" +
        "        if (currentFocus == 100 || currentFocus == 101) {\n" +
        "            if (btnList.length > 0) {\n" +
        "                btnList[0].blur();\n" +
        "            }\n" +
        "            if (cancelBtnList.length > 0) {\n" +
        "                cancelBtnList[0].blur();\n" +
        "            }\n" +
        "            currentFocus = 0;\n" +
        "        }\n" +
        "        if (currentFocus <= 0) {\n" +
        "            currentFocus = 0\n" +
        "        } else if (currentFocus > 0) {\n" +
        "            currentFocus -= 1;\n" +
        "        }\n" +
        "        aLinkList[currentFocus].focus();\n" +
        "    } else if (key == \"ArrowDown\") {\n" +
        "        if (currentFocus == 100 || currentFocus == 101) {\n" +
        "        } else{\n" +
        "            if (currentFocus >= aLinkList.length - 1) {\n" +
        "                currentFocus = 100\n" +
        "                if (btnList.length > 0) {\n" +
        "                    btnList[0].focus();\n" +
        "                }\n" +
        "            } else if (currentFocus < aLinkList.length) {\n" +
        "                currentFocus += 1;\n" +
        "                aLinkList[currentFocus].focus();\n" +
        "            }\n" +
        "        }\n" +
        "    } else if (key == \"ArrowRight\") {\n" +
        "        if (btnList.length > 0) {\n" +
        "            btnList[0].focus();\n" +
        "        }\n" +
        "    } else if (key == \"ArrowLeft\") {\n" +
        "        if (btnList.length > 0) {\n" +
        "            btnList[0].blur();\n" +
        "        }\n" +
        "        if (cancelBtnList.length > 0) {\n" +
        "            cancelBtnList[0].focus();\n" +
        "        } else {\n" +
        "            if (aLinkList.length > 0) {\n" +
        "            }\n" +
        "        }\n" +
        "    }\n" +
        "};";

    public static final String PROTOCOL_DEFAULT_FILE_NAME = "unisdk_protocol_default_txt";

    public static final String PROTOCOL_LAUNCHER_ACTIVITY = "gameLauncherActivity";
    public static final String LAUNCHER_LOCAL_PROTOCOL_DEFAULT = "default_protocol";
    public static final String LAUNCHER_LOCAL_DEFAULT_PROP = "protocol_launcher.json";
    public static final String HTML_CONTENT_TYPE = "text/html";
    /**
     * Android's URL prefix for the app's assets folder; appending an asset file name to it forms a
     * URL that a WebView can load.
     */
    public static final String HTML_LOCAL_PATH = "file:///android_asset/";

    /**
     * The braces are part of each token, so a replacement has to match the whole text, such as
     * "{game_name}", and a regex-based replace would need the braces escaped.
     */
    public static final String GAME_NAME_TAG = "{game_name}";
    public static final String ISSUER_TAG = "{issuer}";
    /**
     * Codes are two-letter upper-case strings, so a country value compared against this array must
     * use the same case to match.
     */
    public static final String[] SOUTH_AMERICA = new String[]{"AR", "BO", "BR", "CL", "CO", "PY", "EC", "PE", "UY", "VE", "SR", "JP"};
    public static final int PROTOCOL_TYPE_HTML = -101;
    public static final String UNISDK_PROTOCOL_CONFIRM = "unisdk_protocol_confirm";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_BACK = "unisdk_protocol_reject_confirm_back";
    public static final String UNISDK_PROTOCOL_ACCEPT = "unisdk_protocol_accept";
    public static final String UNISDK_PROTOCOL_ACCEPT_ALL = "unisdk_protocol_accept_all";
    public static final String UNISDK_PROTOCOL_REJECT = "unisdk_protocol_reject";
    public static final String UNISDK_PROTOCOL_TITLE = "unisdk_protocol_title";
    public static final String UNISDK_PROTOCOL_REQUIRED = "unisdk_protocol_required";
    public static final String UNISDK_PROTOCOL_OPTIONAL = "unisdk_protocol_optional";
    public static final String UNISDK_PROTOCOL_MISSING_REQUIRED = "unisdk_protocol_missing_required";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_MSG = "unisdk_protocol_reject_confirm_msg";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_OK = "unisdk_protocol_reject_confirm_ok";
    public static final String VERSION = "4.8.0";
    public static final String ON_PAGE_ERROR = "onPageError";
    /**
     * Response headers paired with the request headers: a Last-Modified value is echoed back in
     * If-Modified-Since, and an ETag value in If-None-Match, so the server can answer 304 Not
     * Modified when the content is unchanged.
     */
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String ETAG = "ETag";
    public static final String IF_NONE_MATCH = "If-None-Match";

    public static final String PROTOCOL_JF_GAME_ID = "protocolJFGameId";
    public static final String PROTOCOL_PUBLISH = "protocolPublishArea";

    public static final String PROTOCOL_CONFIG = "https://terms-config.example/api/config";
    public static final String PROTOCOL_CLASS_DOWNLOAD = "https://terms-cdn.example/tpsl/android_class";
    public static final String PROTOCOL_CLASS_UPLOAD = "https://class-api.example/api/v1/class/upload";

    public static final String ADD_PARAMS_HOSTS = "AddParamsHosts";
    public static final String WHO_AM_I = "https://whoami.example";


}
