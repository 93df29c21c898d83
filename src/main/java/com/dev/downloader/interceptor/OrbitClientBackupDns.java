package com.dev.downloader.interceptor;

import com.dev.downloader.model.HttpDnsModel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * @brief dns of the backup clients: the http-dns ips of a host, else the system dns
 */
public class OrbitClientBackupDns implements Dns {

  private static final OrbitClientBackupDns instance = new OrbitClientBackupDns();

  public static OrbitClientBackupDns getInstance() {
    return instance;
  }

  @Override
  public List<InetAddress> lookup(String hostname) throws UnknownHostException {
    String[] ips = HttpDnsModel.get(hostname);
    if (ips != null && ips.length > 0) {
      return OrbitClientDns.toAddresses(hostname, ips);
    }
    return OrbitClientDns.instance.lookup(hostname);
  }
}
