/*
 * Contract keyed by cloud id alone, covering retry policies by name and OdbIdLookup records, which
 * are found by user name or mapped from a folder name back to a user name.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;

import java.util.List;

public interface RetryPolicyDao {

	RetryPolicyTable getRetryPolicy(int cloudId, String policyName);

	void saveRetryPolicy(int cloudId, RetryPolicyTable retryPolicyTable);

	List<OdbIdLookup> getOdbIdsForLookup(int cloudId, String userName);

	String getuserNameForOdbFoldernName(int cloudId, String odbFolderName);

	void saveOdbIdLookup(int cloudId, OdbIdLookup odbIdLookup);
}
