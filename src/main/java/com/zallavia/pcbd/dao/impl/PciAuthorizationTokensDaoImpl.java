/*
 * Stores and reads user token records, cloud storage types and MSG token documents per cloud in
 * MongoDB. Every method gets its MongoTemplate for cloudId from the injected factory utility,
 * which must be set first. Token records are keyed by userId. The user-name lookup reaches them in
 * two steps: it first finds a non-deleted User, then reads the tokens for that user's id.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class PciAuthorizationTokensDaoImpl implements PciAuthorizationTokensDao {

	public static final String CONTENT_TYPE = "Content-Type";

	/**
	 * Supplies per-cloud MongoTemplates; null until the setter runs.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public void savePciAuthorizationTokens(int cloudId, String cloudName, PciAuthorizationTokens pciAuthorizationTokens) {

		// save inserts a new record or replaces the one with the same id; it does not merge fields
		// into an existing record.
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(pciAuthorizationTokens);

	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {

		// Returns the first token record for the user, or null; nothing here enforces one record
		// per userId.
		Query query = new Query(Criteria.where("userId").is(userId));

		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, PciAuthorizationTokens.class);

	}

	@Override
	public void saveCloudStorageType(int cloudId, String cloudName, CloudStorageType cloudStorageType) {

		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(cloudStorageType);
	}

	@Override
	public CloudStorageType getCloudStorageTypeByName(int cloudId, String cloudName, String name) {

		Query query = new Query(Criteria.where("name").is(name));

		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, CloudStorageType.class);

	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName) {

		// Picks the first record flagged serviceAccount true, or null when there is none.
		Query query = new Query(Criteria.where("serviceAccount").is(true));

		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, PciAuthorizationTokens.class);

	}

	@Override
	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId,
			String cloudName) {
		
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findAll(PciAuthorizationTokens.class);
	}

	@Override
	public void deletePciAuthorizationTokensForUserId(int cloudId,
			String cloudName, ObjectId userId) {

		Query query = new Query(Criteria.where("userId").is(userId));
		// Removes every token record for the user, not just the first.
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).remove(query,PciAuthorizationTokens.class);
	}

	@Override
	public void updatePciAuthorizationTokensForUserId(int cloudId,
			String cloudName, ObjectId userId, String accessToken,
			String refreshToken) {

		Criteria criteria = Criteria.where("userId").is(userId);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("accessToken", accessToken);
		update.set("refreshToken", refreshToken);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		// updateFirst changes only the first matching record and does not create one, so nothing
		// is written when no record exists for userId; both tokens are overwritten, with null too
		// if null is passed.
		mongoTemplate.updateFirst(query, update, PciAuthorizationTokens.class);	
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		PciAuthorizationTokens pciAuthorizationTokens = null;
		Criteria criteria = new Criteria();
		// The user must match userName and have deleted either false or absent, so users never
		// marked deleted still count as live.
		criteria.andOperator(Criteria.where("userName").is(userName),
				criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false)));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		User user = paracloudMongoTemplate.findOne(query, User.class);

		// With no live user the method returns null without querying tokens; a user who has no
		// token record also yields null.
		if (user != null) {
			query = new Query(Criteria.where("userId").is(user.getUserId()));
			pciAuthorizationTokens = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
					.findOne(query, PciAuthorizationTokens.class);
		}

		return pciAuthorizationTokens;
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		MongoTemplate mongoTemplate= blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// An empty Query makes findOne return whichever MSGTokens document comes first, and with
		// several documents the query does not fix which one; an empty collection gives a null
		// access token.
		MSGTokens msgToken = mongoTemplate.findOne(new Query(), MSGTokens.class);
		String accessToken = null;
		if (msgToken != null) {
			accessToken = msgToken.getAccessToken();
		}
		return accessToken;
	}

    @Override
    public MSGTokens getMSGTokens(int cloudId) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
                .getParacloudMongoTemplate(cloudId);
        // Same unfiltered lookup as getAccessTokenForODBBackup, but returns the whole document, or
        // null when the collection is empty.
        return  mongoTemplate.findOne(new Query(), MSGTokens.class);
    }

}
