package com.synconset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * Client HTTP del proxy: uno condiviso, oppure uno per ogni resolver DNS-over-HTTPS indicato.
 */
public class CustomHttpClientFactory {
    private static final OkHttpClient defaultClient = new OkHttpClient();
    private static final Map<String, OkHttpClient> dnsClients = new ConcurrentHashMap<>();

    public static OkHttpClient getClient(String dns) {
        if (dns == null || dns.isEmpty()) {
            return defaultClient;
        }
        // dns è l'URL del resolver DNS-over-HTTPS
        return dnsClients.computeIfAbsent(dns, url -> {
            DnsOverHttps resolver = new DnsOverHttps.Builder()
                    .client(defaultClient)
                    .url(HttpUrl.get(url))
                    .build();
            return defaultClient.newBuilder().dns(resolver).build();
        });
    }
}
