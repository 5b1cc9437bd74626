/*
 * Reads a size figure cached per cloud and storage kind (privacy gateway, od or blob), sends it as
 * JSON in an HTTP PUT to a remote save endpoint, and then removes the cache entry. Each of the
 * three public entry points builds a key from a prefix, the lowercased cloud name and "_backup",
 * then passes the value through a private helper that picks a table name; both helpers call
 * updateDb. updateDb builds the element, sets up a RestTemplate and performs the PUT. The public
 * methods catch every exception and only log it, so callers get no signal of failure.
 */
package com.pg.dao.impl;

import com.pg.dao.CleanAndMovePGInfoDao;
import com.pg.element.PGInfoElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.CacheHelper;
import com.pg.httpclient.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class CleanAndMovePGInfoDaoImpl implements CleanAndMovePGInfoDao {

	private static Logger logger = LogManager.getLogger(CleanAndMovePGInfoDaoImpl.class);

	private static final String PRIVACY_GETEWAY = "privacy_gateway_";

	private static final String BACKUP = "_backup";

	private static final String OD = "od_";

	private static final String BLOB = "blob_";

	@Override
	public void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName) {

		try {
			String cloudNameVar = cloudName.toLowerCase();

			// For cloud "Alpha" the key is "privacy_gateway_alpha_backup".
			String key = PRIVACY_GETEWAY + cloudName.toLowerCase() + BACKUP;
			CacheHelper.getInstance();
			// A missing entry yields null, and unboxing it into the double parameter on the next
			// call throws a NullPointerException, which the catch below logs.
			Double filesSizeInPg = (Double) CacheHelper.getValueFromCache(key);
			logger.debug("File size for today.......... " + filesSizeInPg);

			savePGInfoInMainDB(cloudNameVar, gatewayName, filesSizeInPg);
			// Removal runs only after the PUT has returned, so any failure earlier in the block
			// leaves the cached value in place for a later call.
			CacheHelper.getInstance().removeKeyFromCache(key);

		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO GET EBMS to PG size ...." + e);
		}

	}

	private void savePGInfoInMainDB(String cloudName, String gatewayName, double pgSizeInMB) throws Exception {
		logger.debug("pgSize in mb:" + pgSizeInMB);
		// The privacy gateway path always writes to this fixed table, unlike
		// saveExternalPGInfoInMainDB, which derives the table from the storage place.
		String tableName = "pginfo_trends";
		updateDb(cloudName, gatewayName, pgSizeInMB, tableName);

	}

	private void updateDb(String cloudName, String gatewayName, double pgSizeInMB, String tableName) throws Exception {
		PGInfoElement infoElement = new PGInfoElement();
		infoElement.setGatewayName(gatewayName);
		infoElement.setSizeInMB(pgSizeInMB);
		// The timestamp is taken at send time in epoch milliseconds, not when the size was cached.
		infoElement.setTimeStamp(System.currentTimeMillis());

		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);

		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		// Because Jackson is the only converter, the PGInfoElement body is serialized as JSON.
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);

		HttpHeaders headers = new HttpHeaders();
		// The target table travels as a request header rather than in the URL, so one endpoint
		// serves every table.
		headers.add("tableName", tableName);
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<PGInfoElement> entity = new HttpEntity<PGInfoElement>(infoElement, headers);
		// For cloud "alpha" the path is "/paracloud/cloud/alpha/save/pginfo/", appended to the
		// configured base URL.
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName
				+ "/save/pginfo/";

		// With RestTemplate's default error handler an error status throws here, and the exception
		// propagates to the caller's catch.
		restTemplate.put(url, entity);
		// The factory is fetched fresh on each call and released here after the request.
		reqFactory.destroy();

	}

	@Override
	public void getInfoFromLocalODPGAndSaveToMainDB(String cloudName, String gatewayName) {
		try {
			// For cloud "Alpha" the key is "od_alpha_backup", and the row goes to table
			// "odinfo_trends".
			String key = OD + cloudName.toLowerCase() + BACKUP;
			CacheHelper.getInstance();
			Double filesSizeInCloud = (Double) CacheHelper.getValueFromCache(key);
			saveExternalPGInfoInMainDB(cloudName.toLowerCase(), gatewayName, filesSizeInCloud, "od");
			CacheHelper.getInstance().removeKeyFromCache(key);
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO GET OD PG size ...." + e);
		}
	}

	@Override
	public void getSizeOfBlobPGAndSaveToMainDB(String cloudNameparam, String gatewayName) {
		try {
			String cloudName = cloudNameparam.toLowerCase();
			String storagePlace = "blob";
			// The name is already lowercase, so the repeated toLowerCase has no further effect;
			// for "Alpha" the key is "blob_alpha_backup".
			String key = BLOB + cloudName.toLowerCase() + BACKUP;
			CacheHelper.getInstance();
			Double filesSizeInCloud = (Double) CacheHelper.getValueFromCache(key);
			saveExternalPGInfoInMainDB(cloudName.toLowerCase(), gatewayName, filesSizeInCloud, "blob");
			CacheHelper.getInstance().removeKeyFromCache(key);
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO GET OD PG size ...." + e);
		}
	}

	private void saveExternalPGInfoInMainDB(String cloudName, String gatewayName, double pgSizeInMB,
			String storagePlace) throws Exception {
		logger.debug("pgSize in mb:" + pgSizeInMB);
		// The table name is the storage place plus "info_trends", so "blob" gives
		// "blobinfo_trends".
		String tableName = storagePlace + "info_trends";
		updateDb(cloudName, gatewayName, pgSizeInMB, tableName);

	}

}
