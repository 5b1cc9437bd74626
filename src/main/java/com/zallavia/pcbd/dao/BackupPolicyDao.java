/*
 * Declares how backup policies are saved and looked up by name, by filter ObjectId or by
 * legal-hold status. It also saves OPWS records and fetches office policies by name and type.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OPWS;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * The Interface BackupPolicyDao.
 *
 */
public interface BackupPolicyDao {

	void saveBackupPolicy(int companyId, String cloudName,
			BackupPolicy backupPolicy);

	BackupPolicy getBackupPolicy(int companyId, String cloudName,
			String backupPolicyName);

	List<BackupPolicy> getAllBackupPolicies(int companyId, String cloudName);

	/**
	 * An overload of getBackupPolicy that returns a boxed Boolean for a name and an uploadedTime,
	 * instead of the policy itself.
	 */
	Boolean getBackupPolicy(int companyId, String cloudName, String name,
			long uploadedTime);

	List<BackupPolicy> getBackupPolicyForFilterName(int companyId,
			String cloudName, ObjectId filterID);

	void saveOPWS(int companyId, String cloudName, OPWS opws);
	
	public List<BackupPolicy> getAllLegalHoldBackupPolicies(int companyId, String cloudName);
	
	public OfficeBackupPolicy getOfficeBackupPolicy(int companyId,String policyName, String policyType);
}
