/*
 * Holds one saved invoice-title record and converts it to and from a compact JSON object with the
 * short keys listed below; InvoiceHistoryStore uses this pair to persist its list.
 */
package com.ixrevik.etraf.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceHistoryEntry {
	
	public String title;
	public String taxId;
	public String email;
	public String address;
	public String phone;
	public boolean company = false;
	
	// "T": title
	// "ID": taxId
	// "E": email
	// "A": address
	// "P": phone
	// "C": company
	
	public static InvoiceHistoryEntry fromJson(JSONObject obj) {
		
		// Any missing or mistyped key makes the whole entry null, and the store skips null entries
		// when loading.
		try {
			InvoiceHistoryEntry entry = new InvoiceHistoryEntry();
			
			entry.title = obj.getString("T");
			entry.taxId = obj.getString("ID");
			entry.email = obj.getString("E");
			entry.address = obj.getString("A");
			entry.phone = obj.getString("P");
			entry.company = obj.getBoolean("C");
			
			return entry;
		
		} catch (JSONException e) {
		}
		
		return null;
		
	}
	
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("T", title);
			obj.put("ID", taxId);
			obj.put("E", email);
			obj.put("A", address);
			obj.put("P", phone);
			obj.put("C", company);
			
		} catch (JSONException e) {
		}
		
		return obj;
		
	}
}
