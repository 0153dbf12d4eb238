/*
 * Converts a JSON array of objects into a list of string-keyed maps, one per object.
 */
package com.garvefen.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/** JSON 对象数组转为 Map 列表；无法解析时返回空列表 */
	public static List<Map<String, Object>> getList(String json) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// The input must be an array. An object or bad text ends in the catch. An error
			// partway through keeps the maps already added.
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					// Values keep their org.json types: nested JSONObject or JSONArray, boxed
					// numbers, and JSONObject.NULL for JSON null.
					map.put(key, object.get(key));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
