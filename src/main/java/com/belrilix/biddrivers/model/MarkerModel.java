/*
 * Carries a map marker's kind, index and text, and converts it to and from a JSON string with the
 * keys type, index and value.
 */
package com.belrilix.biddrivers.model;

import org.json.JSONObject;

public class MarkerModel {

	public int		type		= TYPE_MY_CURRENT_LOCATION;
	public int		index		= 0;
	public String	value		= "";
	
	/**
	 * The kinds are 0 to 2, and a new marker starts as kind 0.
	 */
	public static final	int TYPE_MY_CURRENT_LOCATION = 0;
	public static final	int TYPE_FRIEND = 1;
	public static final	int TYPE_PLACE = 2;
	
	/**
	 * Only keys that are present overwrite fields. On malformed JSON or a wrong value type, the
	 * error is printed and fields set before the failure are kept; for example, a valid type
	 * followed by a text index keeps the new type.
	 */
	public	void parse(String str) {
		try {
			   JSONObject object = new JSONObject(str);

				if (object.has("type")) {
					this.type = object.getInt("type");					
				}

				if (object.has("index")) {
					this.index = object.getInt("index");					
				}
				
				if (object.has("value")) {
					this.value = object.getString("value");
				}

			} catch (Exception e) {
				e.printStackTrace();
			} 
	}

	/**
	 * Returns an empty string if building the JSON fails; otherwise parse(convert()) restores
	 * type, index and value.
	 */
	public String convert() {
		String	str = "";
		try {
			 JSONObject object = new JSONObject(); 

			 object.put("type", this.type);
			 object.put("index", this.index);
			 object.put("value", this.value);
			 

			 str = object.toString();			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return str;
	}
}
