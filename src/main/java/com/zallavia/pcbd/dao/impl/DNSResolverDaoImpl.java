/*
 * Lists the DNSProxyServer documents of the Mongo database chosen by a cloud id. It uses the
 * factory injected through the setter, which must be set before the call.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.DNSResolverDao;
import com.zallavia.pcbd.domain.DNSProxyServer;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class DNSResolverDaoImpl implements DNSResolverDao{
	
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public List<DNSProxyServer> getPublicIp(int cloudId) {
		// An empty Criteria adds no condition, so the query returns every DNSProxyServer document
		// for that cloud. The result is an empty list when none exist.
		Criteria criteria = new Criteria();
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, DNSProxyServer.class);
	}
	
}
