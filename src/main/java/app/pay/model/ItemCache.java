/*
 * Holds the sections of a payment item list and flattens them for display. buildItemList walks
 * sectionList in order and adds a TitleItem before each section whose title is non-empty. It then
 * looks up each section key in the connection manager's shared id map rather than this cache's
 * itemsById, and skips any key it cannot find.
 */
package app.pay.model;

import app.state.GlobalState;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCache {
	/**
	 * 可以取得本cache的所有items, 用於檢索
	 */
	HashMap itemsById = new HashMap();
	/**
	 * 儲存區段
	 */
	ArrayList sectionList = new ArrayList();

	/**
	 * Kept apart from sectionList, so buildItemList never includes these sections.
	 */
	HashMap<String, Section> extraItems = new HashMap<>();

	public void clearAll() {
		itemsById.clear();
		sectionList.clear();
		extraItems.clear();
	}

	public ItemBase getItem(String itemId) {
		return (ItemBase) itemsById.get(itemId);
	}

	public ArrayList buildItemList() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < sectionList.size(); i++) {
			Section section = (Section) sectionList.get(i);
			String title = section.getTitle();
			if (!title.equals(""))
				list.add(new TitleItem(title));
			ArrayList itemKeys = section.getItemKeys();
			for (int j = 0; j < itemKeys.size(); j++) {
				String key = (String) itemKeys.get(j);
				ItemBase itemBase = (ItemBase) GlobalState.connectionManager.getItemsById().get(key);
				if (itemBase != null)
					list.add(itemBase);
			}
		}
		return list;
	}

	public HashMap<String, Section> getExtraItems() {
		return extraItems;
	}

	public HashMap getItemsById() {
		return itemsById;
	}

	public ArrayList getSections() {
		return sectionList;
	}

	public static class Section {
		ArrayList<String> items = new ArrayList<>();
		String title;

		/**
		 * Requires "Title" and "ContentList"; each entry is kept as a string key in its original
		 * order, duplicates included.
		 */
		public Section(JSONObject o) throws JSONException {
			title = o.getString("Title");
			JSONArray contentList = o.getJSONArray("ContentList");
			for (int i = 0; i < contentList.length(); i++) {
				String itemKey = contentList.getString(i);
				items.add(itemKey);
			}
		}

		public ArrayList<String> getItemKeys() {
			return items;
		}

		public String getTitle() {
			return title;
		}
	}
}
