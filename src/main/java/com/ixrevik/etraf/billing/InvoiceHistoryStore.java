/*
 * Keeps a most-recent-last list of up to 20 invoice-title entries in memory, loaded once from the
 * preference key InvoiceInfoHistory when the eager singleton is created. addEntry copies the list,
 * removes any entry with the same title, appends the new one, trims the oldest, writes the JSON
 * array back, then swaps in the copy; the getters read whichever list is current.
 */
package com.ixrevik.etraf.billing;

import android.text.TextUtils;

import com.ixrevik.etraf.util.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InvoiceHistoryStore {	
	
	/**
	 * Built at class load, so PreferenceStore must be usable before getInstance is first called.
	 */
	private static InvoiceHistoryStore instance = new InvoiceHistoryStore();
	
	private ArrayList<InvoiceHistoryEntry> entries  = null;
	
	private InvoiceHistoryStore() {
		entries = loadEntries();
	}
	
	/**
	 * Entries match by title alone, with two null titles counting as equal; returns -1 if none
	 * match.
	 */
	private static int indexOfEntry(InvoiceHistoryEntry entry, ArrayList<InvoiceHistoryEntry> entries) {
		int index = 0;
		for(InvoiceHistoryEntry e : entries) {
			if(TextUtils.equals(entry.title, e.title))
				return index;
			
			index++;
		}
		
		return -1;
	}

	public static InvoiceHistoryStore getInstance() {
		return instance;
	}
	
	private static void saveEntries(ArrayList<InvoiceHistoryEntry> entries) {
		JSONArray jsonArray = new JSONArray();
		
		for(InvoiceHistoryEntry e : entries) {
			jsonArray.put(e.toJson());
		}

		String json = jsonArray.toString();
		PreferenceStore prefs = PreferenceStore.getInstance();
		prefs.putString("InvoiceInfoHistory", json);
	}
	
	private ArrayList<InvoiceHistoryEntry> loadEntries() {
		ArrayList<InvoiceHistoryEntry> result = new ArrayList<InvoiceHistoryEntry>();
		
		PreferenceStore prefs = PreferenceStore.getInstance();
		String json = prefs.getString("InvoiceInfoHistory");
		
		// Empty or absent JSON yields an empty list; a malformed array keeps the entries parsed
		// before the error, and unreadable items are skipped.
		if(!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				InvoiceHistoryEntry entry;
				for(int i = 0; i < array.length();  i++) {
					entry = InvoiceHistoryEntry.fromJson(array.getJSONObject(i));
					if(entry != null)
						result.add(entry);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public InvoiceHistoryEntry getEntry(int index) {
		// Index 0 is the oldest entry and getCount()-1 the newest.
		return entries.get(index);
	}
	
	/**
	 * 每次新增一个，同一条目，直接替换，并加到末尾
	 */
	public void addEntry(InvoiceHistoryEntry newEntry) {
		// Works on a copy and assigns it only after saving, so readers never see a half-edited
		// list.
		ArrayList<InvoiceHistoryEntry> newEntries = new ArrayList<InvoiceHistoryEntry>(entries);
		
		int index = indexOfEntry(newEntry, newEntries);
		
		if(index >= 0) {
			// 找到重复项，删除旧的条目
			newEntries.remove(index);
		}
		
		newEntries.add(newEntry);
		
		// 保存的发票条目，最大不超过20条
		if(newEntries.size() > 20)
			newEntries.remove(0);
		
		saveEntries(newEntries);
		
		entries = newEntries;
		
	}
	
	public int getCount() {
		return entries.size();
	}
	
	public InvoiceHistoryEntry getLatest() {
		if(entries.size() > 0)
			return entries.get(entries.size() - 1);
		
		return null;
	}
	
	
}
