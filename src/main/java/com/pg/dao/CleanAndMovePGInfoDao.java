/*
 * Contract of three void operations, each taking a cloud name and a gateway name, so callers get
 * no result back.
 */
package com.pg.dao;

public interface CleanAndMovePGInfoDao {

	void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName);

	void getInfoFromLocalODPGAndSaveToMainDB(String cloudName, String gatewayName);

	void getSizeOfBlobPGAndSaveToMainDB(String cloudName, String gatewayName);
}
