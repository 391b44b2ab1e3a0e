/*
 * Server error carrying an HTTP status as key and the response body as description. localize can
 * replace the description with a string resource resolved by scope. The resolver is one static
 * instance shared by all HttpException objects. getMessage keeps the original description passed
 * to the constructor, while getDescription returns the possibly localized one.
 */
package com.evsatro.evsatro.tool;

import android.content.res.Resources;

import com.evsatro.evsatro.work.ConnectionManager;

import java.util.HashMap;
import java.util.Map;

public class HttpException extends ServerException {
	/**
	 * Built once at class load; its constructor puts only the empty-scope map in place.
	 */
	private static ErrorMessageResolver errorMessages = new ErrorMessageResolver();

	/**
	 * Leaves key and description null.
	 */
	protected HttpException() {
		super(null);
	}

	/**
	 * key is the HTTP status (e.g. "401"), description the answer body.
	 */
	public HttpException(String key, String description) {
		super(description);
		this.key = key;
		this.description = description;
	}

	/**
	 * A null scope, or no resource found, leaves the description unchanged.
	 */
	public void localize(String scope) {
		if (null == scope) {
			return;
		}
		String localizedDescription = errorMessages.resolve(scope, key, description);
		if (null != localizedDescription) {
			description = localizedDescription;
		}
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	//-------------------------------------------------------------
	// Private data.
	//-------------------------------------------------------------

	private String key;

	private String description;

	/**
	 * Maps scope to status-key to string resource id, with a fallback map from description text to
	 * resource id.
	 */
	private static class ErrorMessageResolver {
		//-------------------------------------------------------------
		// Public methods.
		//-------------------------------------------------------------

		ErrorMessageResolver() {
			LoadDefaults();
		}

		/**
		 * Lookup order: this domain's map by status key; then defaultIds by description; then the
		 * "" scope by status key. Resources are fetched from ConnectionManager's Context before
		 * any lookup, so that Context must exist whenever domain and key are non-null.
		 */
		public String resolve(String domain, String key, String descriptionKey) {
			if (null == domain || null == key) {
				return null;
			}
			Resources resources = ConnectionManager.getContext().getResources();

			Map<String, Integer> scopedMessages = idsByScope.get(domain);
			Integer resourceId = null;
			if (null != scopedMessages) {
				resourceId = scopedMessages.get(key);
			}

			if (null == resourceId && null != descriptionKey) {
				resourceId = defaultIds.get(descriptionKey);
			}

			if (null == resourceId) {
				resourceId = idsByScope.get("").get(key);
			}

			if (null == resourceId) {
				return null;
			}

			return resources.getString(resourceId);
		}

		//-------------------------------------------------------------
		// Private methods.
		//-------------------------------------------------------------

		private void LoadDefaults() {
			// The "" scope is the last lookup in resolve; without it every lookup ends in an NPE.
			idsByScope.put("", new HashMap<String, Integer>());
		}

		//-------------------------------------------------------------
		// Private data.
		//-------------------------------------------------------------

		private Map<String, Map<String, Integer>> idsByScope = new HashMap<String, Map<String, Integer>>();

		/**
		 * Keyed by raw description text, consulted only when the scoped lookup finds nothing.
		 */
		private Map<String, Integer> defaultIds = new HashMap<String, Integer>();
	}
}
