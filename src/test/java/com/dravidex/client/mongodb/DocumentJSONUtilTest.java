/*
 * Checks that DocumentJSONUtil.searchValue reports whether a value appears anywhere in a JSON
 * array, descending through nested objects and arrays.
 */
package com.dravidex.client.mongodb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class DocumentJSONUtilTest {

	@Test
	public void searchValueFindsAValueNestedInMapsAndLists() throws Exception {
		JSONArray wallets = new JSONArray("[{\"Customer\":\"alice\"},"
				+ "{\"walletData\":[{\"id\":\"0xabc\",\"keys\":{\"backup\":[\"0xdef\"]}}]}]");

		assertTrue(DocumentJSONUtil.searchValue(wallets, "alice"));
		assertTrue(DocumentJSONUtil.searchValue(wallets, "0xdef"));
		assertFalse(DocumentJSONUtil.searchValue(wallets, "0x999"));

		// Holds top-level scalars, an inner array and a null field, so the search must not expect
		// every element to be an object, and it must match numbers as well as strings.
		JSONArray mixed = new JSONArray("[\"alice\",7,[\"0xdef\"],{\"id\":null,\"count\":3}]");
		assertTrue(DocumentJSONUtil.searchValue(mixed, "0xdef"));
		assertTrue(DocumentJSONUtil.searchValue(mixed, 3));
		assertFalse(DocumentJSONUtil.searchValue(mixed, "0x999"));
	}
}
