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

	void saveBackupPolicy(int companyId, String userName,
			BackupPolicy backupPolicy);

	BackupPolicy getBackupPolicy(int companyId, String userName,
			String backupPolicyName);

	List<BackupPolicy> getAllBackupPolicies(int companyId, String userName);

	Boolean getBackupPolicy(int companyId, String userName, String name,
			long uploadedTime);

	List<BackupPolicy> getBackupPolicyForFilterName(int companyId,
			String userName, ObjectId filterID);

	void saveOPWS(int companyId, String userName, OPWS backupPolicy);
	
	public List<BackupPolicy> getAllLegalHoldBackupPolicies(int companyId, String userName);
	
	public OfficeBackupPolicy getOfficeBackupPolicy(int companyId,String userName, String backupPolicyName);
}
