/*
 * Runs the system resolver on a cached pool thread and waits at most timeout ms, so a hung lookup
 * cannot stall a request longer than that. Successful answers are recorded with their elapsed time
 * through DnsRecords.putLocal. Timeouts and other failures become UnknownHostException, the type
 * OkHttp expects from a Dns. OrbitClientBackupDns falls back to instance and reuses toAddresses.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.constant.ParamConst;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

/**
 * @brief the system dns with the job's [dns_timeout]; lookups are recorded for the reports
 */
public class OrbitClientDns implements Dns {

  public static final OrbitClientDns instance = new OrbitClientDns();

  private static final ExecutorService executor = Executors.newCachedThreadPool(Utils.threadFactory("Orbit Dns"));

  private volatile int timeout = ParamConst.DEFAULT_DNS_TIMEOUT_MILLIS;

  public void setTimeout(int timeout) {
    // Zero or a negative value restores the default instead of disabling the wait.
    this.timeout = 0 < timeout ? timeout : ParamConst.DEFAULT_DNS_TIMEOUT_MILLIS;
  }

  @Override
  public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
    final long begin = System.currentTimeMillis();
    Future<List<InetAddress>> future = executor.submit(() -> Dns.SYSTEM.lookup(hostname));
    try {
      List<InetAddress> addresses = future.get(timeout, TimeUnit.MILLISECONDS);
      String[] ips = new String[addresses.size()];
      for (int i = 0; i < ips.length; ++i) {
        ips[i] = addresses.get(i).getHostAddress();
      }
      DnsRecords.putLocal(hostname, ips, System.currentTimeMillis() - begin);
      return addresses;
    } catch (TimeoutException e) {
      // cancel(true) interrupts the pool thread running the lookup before the timeout is reported.
      future.cancel(true);
      throw new UnknownHostException("dns timeout: " + hostname);
    } catch (Exception e) {
      // From future.get the cause is usually the resolver's own error; it goes into the message,
      // and the whole exception is chained as the cause.
      UnknownHostException ex = new UnknownHostException(hostname + ": " + e.getCause());
      ex.initCause(e);
      throw ex;
    }
  }

  static List<InetAddress> toAddresses(String hostname, String[] ips) throws UnknownHostException {
    InetAddress[] addresses = new InetAddress[ips.length];
    for (int i = 0; i < ips.length; ++i) {
      // getByName parses a literal IP, and getByAddress then ties those bytes to the host name, so
      // the returned address keeps the original name.
      addresses[i] = InetAddress.getByAddress(hostname, InetAddress.getByName(ips[i]).getAddress());
    }
    return Arrays.asList(addresses);
  }
}
