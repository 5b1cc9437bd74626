/*
 * Tests component lookups built from privacy gateway records. Gateways are saved directly with a
 * thread count and one preset property, then changed and read back through the component DAO,
 * which reports each gateway under its name. Gateway mappings and app settings are saved directly
 * and read back the same way.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;

public class ComponentDaoImplTest extends DaoTestSupport {

	private ComponentDaoImpl componentDao;

	@Before
	public void wire() {
		componentDao = new ComponentDaoImpl();
		componentDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
	}

	/**
	 * Every gateway starts with officeDownloadThreads set to 4, so later checks can tell whether
	 * updates keep existing properties.
	 */
	private void saveGateway(String gatewayName, long noOfThreadsUsed) {
		PrivacyGateway privacyGateway = new PrivacyGateway();
		privacyGateway.setGatewayName(gatewayName);
		privacyGateway.setNoOfThreadsUsed(noOfThreadsUsed);
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("officeDownloadThreads", "4");
		privacyGateway.setComponentsProperties(properties);
		paracloud().save(privacyGateway);
	}

	@Test
	public void co1_gatewayComponentProperties() {
		saveGateway("pg1", 2);
		saveGateway("pg2", 3);

		componentDao.updateComponentProperties("pg1", CLOUD_ID, 9);
		// Each update targets one gateway; the checks below show neither change leaks into the
		// other gateway.
		componentDao.updatePGOverloadLimitInComponentProperties("pg2", CLOUD_ID, "40");

		Components pg1 = componentDao.getComponents("pg1", CLOUD_ID);
		assertEquals("pg1", pg1.getComponentName());
		assertEquals(9, pg1.getNoOfThreadsUsed());
		// pg1 got a new thread count only, so no overload limit appears in its properties.
		assertNull(pg1.getComponentsProperties().get("pgOverloadLimit"));
		Components pg2 = componentDao.getComponents("pg2", CLOUD_ID);
		assertEquals(3, pg2.getNoOfThreadsUsed());
		assertEquals("40", pg2.getComponentsProperties().get("pgOverloadLimit"));
		// Setting the overload limit adds a key beside the preset one rather than replacing the
		// map, and leaves the thread count at 3.
		assertEquals("4", pg2.getComponentsProperties().get("officeDownloadThreads"));
	}

	@Test
	public void co1_unknownGatewayGivesEmptyComponents() {
		saveGateway("pg1", 2);

		// An unknown gateway name yields an empty Components object with null name and properties,
		// not null.
		Components components = componentDao.getComponents("pg9", CLOUD_ID);
		assertNull(components.getComponentName());
		assertNull(components.getComponentsProperties());
	}

	@Test
	public void co2_gatewayMappingAndAppSettings() {
		PrivacyGatewayMapping first = new PrivacyGatewayMapping();
		first.setGatewayName("pg1");
		paracloud().save(first);
		PrivacyGatewayMapping second = new PrivacyGatewayMapping();
		second.setGatewayName("pg2");
		paracloud().save(second);
		MSAppSetting msAppSetting = new MSAppSetting();
		msAppSetting.setTenantId("tenant-1");
		paracloud().save(msAppSetting);

		// Mappings are matched on gateway name, and a name with no mapping gives null.
		assertEquals(second.getId(), componentDao.getPrivacyGatewayMapping(CLOUD_ID, "pg2").getId());
		assertNull(componentDao.getPrivacyGatewayMapping(CLOUD_ID, "pg3"));
		assertEquals("tenant-1", componentDao.getMSAppSettingsDetails(CLOUD_ID).getTenantId());
	}

}
