/*
 * Parses a categories response: the superclass reads the status from the same JSON, then every
 * element of "data" becomes a Category. Each Category holds its id, title, thumb URL and a
 * background color and dynamic flag taken from "meta". It also holds a growing list of
 * LightVellevia items that callers append page by page through addAll and add, with hasMore
 * tracking whether more pages remain. getImage builds its path from bundled assets keyed by id
 * rather than from the thumb URL.
 */
package com.vellevia.models;

import com.vellevia.android.base.localstorage.FileStorageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoriesResponse extends HasResponseStatusImpl implements Cacheable {
	private static final String JSON_KEY_DYNAMIC = "dynamic";
	private static final String JSON_KEY_THUMB_URL = "thumbUrl2";

	private static final long serialVersionUID = 8145637345179409346L;
	
	private final ArrayList<Category> categories = new ArrayList<Category>();
	
	public GetCategoriesResponse(JSONObject json) throws JSONException {
		super(json);
		
		// A missing "data" array, or an element that is not an object, throws JSONException and
		// aborts the whole response.
		JSONArray categoriesJSON = json.getJSONArray("data");
		for (int i = 0; i < categoriesJSON.length(); i++) {
			JSONObject categoryJSON = categoriesJSON.getJSONObject(i);
			
			Category category = new Category(categoryJSON);
			this.categories.add(category);
		}
	}
	
	public Category getCategoryById(Integer id) {
		Category result = null;
		for (Category category : this.categories) {
			// The Integer argument is unboxed here, so it must not be null; the first match is
			// returned, and null when none matches.
			if (category.getId() == id) {
				result = category;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this response.
	 */
	public ArrayList<Category> getCategories() {
		return this.categories;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	public static class Category implements Serializable {
		/**
		 * Fallback used by getImage when no asset exists for a category id.
		 */
		private static final String FALLBACK_BUNDLED_IMAGE = String.format("%spinnatta-categories/new_category.png", "file:///android_asset/bundled/");
		
		private final int id;
		private final String title;
		private final String image;
		private final String backgroundColor;
		private final boolean isDynamic;
		
		//
		
		private final ArrayList<LightVellevia> pinnattas = new ArrayList<LightVellevia>();
		/**
		 * Cleared by addAll when a page is null or brings nothing new; it is never set back to
		 * true.
		 */
		private boolean hasMore = true;
		
		/**
		 * A missing id becomes 0, and a missing title or image becomes "". A meta that is not
		 * an array or an object is treated as absent.
		 */
		public Category(JSONObject json) {
			this.id = json.optInt("id");
			this.title = json.optString("title");
			this.image = json.optString(JSON_KEY_THUMB_URL);
			
			// In the array form later entries override earlier ones, e.g.
			// [{"bgColor":"#fff"},{"bgColor":"#000","dynamic":true}] gives "#000" and true;
			// entries that are not objects are skipped.
			Object metaValue = json.opt("meta");
			if (metaValue instanceof JSONArray || metaValue instanceof JSONObject) {
				if (metaValue instanceof JSONArray) { // Looping
					String bgColor = null;
					boolean dynamic = false;
					for (int i = 0; i < ((JSONArray) metaValue).length(); i++)	 {
						JSONObject meta = ((JSONArray) metaValue).optJSONObject(i);
						if (meta != null) {
							if (meta.has("bgColor")) {
								bgColor = meta.optString("bgColor"); // Last one WINS!
							}
							if (meta.has(JSON_KEY_DYNAMIC)) {
								dynamic = meta.optBoolean(JSON_KEY_DYNAMIC); // Last one WINS!
							}
						}
					}
					
					this.backgroundColor = bgColor;
					this.isDynamic = dynamic;
					
				} else {
					JSONObject meta = (JSONObject) metaValue;

					// Unlike the array branch, a missing bgColor gives an empty string here rather
					// than null.
					this.backgroundColor = meta.optString("bgColor");
					this.isDynamic = meta.optBoolean(JSON_KEY_DYNAMIC);
				}
				
			} else {
				this.backgroundColor = null;
				this.isDynamic = false;
			}

			
		}
		
		public boolean hasMore() {
			// Stays true while no items are loaded, even after addAll has cleared the flag, so an
			// empty category always reports more to load.
			return (this.pinnattas.isEmpty() || this.hasMore);
		}
		
		synchronized public void addAll(ArrayList<LightVellevia> vellevia) {
			if (vellevia == null) {
				this.hasMore = false;
				
			} else {
				// This changes the caller's list; e.g. a page of three items that are all already
				// held becomes empty, clears hasMore and appends nothing.
				vellevia.removeAll(this.pinnattas); // Remove existing ones
				if (vellevia.isEmpty()) {
					this.hasMore = false;
				}
				
				this.pinnattas.addAll(vellevia); // Append at end
			}
			
		}
		
		synchronized public void add(LightVellevia vellevia) { // Can be slow
			// An item equal to one already held is moved to the end rather than duplicated; the
			// removal scans the whole list.
			this.pinnattas.remove(vellevia); // Remove if existing
			this.pinnattas.add(vellevia); // Append at end
		}
		
		
		public List<LightVellevia> getPinnattas() {
			// A read-only view that still reflects later add and addAll calls.
			return Collections.unmodifiableList(this.pinnattas);
		}
		
		public boolean isDynamic() {
			return this.isDynamic;
		}
		
		public int getId() {
			return this.id;
		}
		
		public String getTitle() {
			return this.title;
		}
		
		/** Getter. It will take the bundled asset for this category.
		 *  If it does not exist there, a generic bundled image is used.
		 */
		public String getImage() {
			String bundledImage = String.format("%spinnatta-categories/%d.png", "file:///android_asset/bundled/", this.id);
			if (!FileStorageManager.existsInBundle(bundledImage)) {
				bundledImage = FALLBACK_BUNDLED_IMAGE; // Back to unique one.
			}
			
			return bundledImage;
		}
		
		public String getBackgroundColor() {
			return this.backgroundColor;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.backgroundColor == null) ? 0 : this.backgroundColor.hashCode());
			result = prime * result + this.id;
			result = prime * result + ((this.image == null) ? 0 : this.image.hashCode());
			result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Comparing classes exactly means an instance of a subclass never equals a plain
			// Category.
			if (getClass() != obj.getClass())
				return false;
			
			Category other = (Category) obj;
			if (this.backgroundColor == null) {
				if (other.backgroundColor != null)
					return false;
			} else if (!this.backgroundColor.equals(other.backgroundColor))
				return false;
			if (this.id != other.id)
				return false;
			if (this.image == null) {
				if (other.image != null)
					return false;
			} else if (!this.image.equals(other.image))
				return false;
			if (this.title == null) {
				if (other.title != null)
					return false;
			} else if (!this.title.equals(other.title))
				return false;
			
			return true;
		}
		
		@Override
		public String toString() {
			return "Category: " + this.getTitle() + " (" + this.getId() + ")";
		}
	}
}
