/*
 * Saves two proxy server records directly and checks that the resolver DAO returns both public
 * addresses for the cloud.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.DNSProxyServer;

public class DNSResolverDaoImplTest extends DaoTestSupport {

	@Test
	public void dn1_dnsProxyServerList() {
		for (String publicIp : new String[] { "proxy-a.example", "proxy-b.example" }) {
			DNSProxyServer dnsProxyServer = new DNSProxyServer();
			dnsProxyServer.setPublicIp(publicIp);
			paracloud().save(dnsProxyServer);
		}
		DNSResolverDaoImpl dnsResolverDao = new DNSResolverDaoImpl();
		dnsResolverDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);

		// Addresses are collected into a set because the returned order is not fixed.
		Set<String> publicIps = new HashSet<String>();
		for (DNSProxyServer dnsProxyServer : dnsResolverDao.getPublicIp(CLOUD_ID)) {
			publicIps.add(dnsProxyServer.getPublicIp());
		}
		assertEquals(new HashSet<String>(Arrays.asList("proxy-a.example", "proxy-b.example")), publicIps);
	}

}
