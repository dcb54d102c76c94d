package com.dravidex.client.mongodb;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The caller's part of MongoDbDAOImpl, as the tests and the example write it: this caller keeps
 * no images or notes in MongoDB.
 */
public class CustomerDAO extends MongoDbDAOImpl {

	/**
	 * This caller keeps no images or notes in MongoDB, so lookups give an empty array rather than
	 * null.
	 */
	@Override
	public JSONArray getImageListByModelId(String userId, boolean active, Object... modelIds) {
		return new JSONArray();
	}

	@Override
	public JSONArray getNotesListByModelId(String userId, boolean active, Object... modelIds) {
		return new JSONArray();
	}

	/**
	 * null, because nothing is updated.
	 */
	@Override
	public JSONObject updateImages(String userId, String updateField, String modelId, JSONObject jsondata) {
		return null;
	}

	@Override
	public JSONObject updateNotes(String userId, String updateField, String modelId, JSONObject jsondata) {
		return null;
	}
}
