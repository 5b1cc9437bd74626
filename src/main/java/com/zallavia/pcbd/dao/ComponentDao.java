/*
 * Declares lookups for named components, privacy gateway mappings and app settings per company,
 * plus updates to a component's thread count and a gateway's overload limit.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;

public interface ComponentDao {

	Components getComponents(String name, int c_id);

	void updateComponentProperties(String name, int c_id, long noOfThreadsUsed);
	
	PrivacyGatewayMapping getPrivacyGatewayMapping(int c_id, String gateWayName);

	MSAppSetting getMSAppSettingsDetails(int companyId);
	
	public void updatePGOverloadLimitInComponentProperties(String gatewayName, int c_id, String azGatewayOverLoadLimit);
}
