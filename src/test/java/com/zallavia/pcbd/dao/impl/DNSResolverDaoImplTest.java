package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.bson.types.ObjectId;
import org.junit.Test;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.DNSProxyServer;

public class DNSResolverDaoImplTest extends DaoTestSupport {

	@Test
	public void dn1_dnsProxyServerList() {
		Set<ObjectId> saved = new HashSet<ObjectId>();
		for (int i = 0; i < 2; i++) {
			DNSProxyServer dnsProxyServer = new DNSProxyServer();
			paracloud().save(dnsProxyServer);
			saved.add(dnsProxyServer.getId());
		}
		DNSResolverDaoImpl dnsResolverDao = new DNSResolverDaoImpl();
		dnsResolverDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);

		Set<ObjectId> listed = new HashSet<ObjectId>();
		for (DNSProxyServer dnsProxyServer : dnsResolverDao.getPublicIp(CLOUD_ID)) {
			listed.add(dnsProxyServer.getId());
		}
		assertEquals(saved, listed);
	}

}
