package com.netease.mpay.httpdns;

import android.os.Process;

/**
 * HttpDnsLog's configuration: the level up to which it logs (-1 error .. 2 debug) and the pattern of a line:
 * %p process id, %l level letter, %c calling class.method (callerDepth frames above HttpDnsLog), %t thread, %m message.
 */
public class LogConfig {
    public final int level;
    private final int callerDepth;
    private final String pattern;

    public LogConfig(int level, int callerDepth, String pattern) {
        this.level = level;
        this.callerDepth = callerDepth;
        this.pattern = pattern;
    }

    public String format(int level, String message) {
        return pattern.replace("%p", String.valueOf(Process.myPid()))
                .replace("%l", level < 0 ? "E" : level == 0 ? "W" : level == 1 ? "I" : "D")
                .replace("%c", caller())
                .replace("%t", Thread.currentThread().getName())
                .replace("%m", String.valueOf(message));
    }

    private String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 0;
        while (i < stack.length && (stack[i].getClassName().equals(LogConfig.class.getName())
                || stack[i].getClassName().equals(HttpDnsLog.class.getName()))) i++;
        i += callerDepth;
        if (i >= stack.length) return "?";
        String cls = stack[i].getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + stack[i].getMethodName();
    }
}
