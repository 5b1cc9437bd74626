/*
 * A single lookup that returns the DNSProxyServer records for a cloud id.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.DNSProxyServer;

import java.util.List;

public interface DNSResolverDao {

	List<DNSProxyServer> getPublicIp(int cloudId);
}
