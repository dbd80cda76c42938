package com.vellevia.android.home.rows;

import com.vellevia.android.base.routing.AppUrlCall;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.LightVellevia;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base model for home rows. It holds the shared display fields and new/hidden flags, plus related
 * keyword, category and vellevia ids derived once from the action.
 */
public abstract class HomeTemplateModel implements RowFactory.RowModelIf {
	private static final long serialVersionUID = 5343606123443557538L;
	
	/**
	 * Atomic flags keep set and get visible across threads without locking.
	 */
	private final AtomicBoolean isNew = new AtomicBoolean(true);
	private final AtomicBoolean hidden = new AtomicBoolean(false);
	
	private final String icon;
	private final String title;
	private final String titleTextColor;
	private final String footer;
	private final String action;
	private final String campaignId;
	private final String id;
	private String relatedKeyword;
	private Integer relatedCategoryId;
	private Integer relatedVelleviaId;

	public HomeTemplateModel(String icon, String title, String titleTextColor, String footer, String action, String id, String campaignId) {
		this.icon = icon;
		this.title = title;
		this.titleTextColor = titleTextColor;
		this.footer = footer;
		this.action = action;
		this.campaignId = campaignId;
		this.id = id;

		// The related fields are parsed only from a non-empty action and stay null otherwise.
		if (action != null && action.length() > 0) {
			try {
				try {
					AppUrlCall call = new AppUrlCall(action);

					// The keyword comes from the query. viewJoined replaces it, and other methods
					// may also set a category or vellevia id.
					relatedKeyword = call.getQueryParameters().getKeyword();

					if (call.getMethod().equals("viewBirthdays")) {
						relatedCategoryId = 19;
					} else if (call.getMethod().equals("viewJoined")) {
						relatedKeyword = "Welcome_friends";
					} else if (call.getMethod().equals("viewSpecialFriends")) {
						relatedCategoryId = 9002;
					} else if (call.getMethod().equals("giphts") || call.getMethod().equals("viewGiphtsList")) {
						// The id is the second path part: for giphts with parts [giphts, 12] the
						// category is 12. With only one part it stays null.
						relatedCategoryId = call.getParts().length > 1 ? Integer.valueOf(call.getParts()[1]) : null;
					} else if (call.getMethod().equals("viewGipht")) {
						relatedVelleviaId = call.getParts().length > 1 ? Integer.valueOf(call.getParts()[1]) : null;
					} 
					
					// A velleviaId query parameter overrides an id taken from the path. If it
					// cannot be parsed, it is reported and the earlier value is kept.
					if (!CommonUtils.isEmptyOrNull(call.getQueryParameters().getVelleviaId())) {
						try {
							relatedVelleviaId = Integer.valueOf(call.getQueryParameters().getVelleviaId());
						} catch (Exception e) {
							BugHandler.sendException(e);
						}
					}
				} catch (AppUrlCall.NonVelleviaUrlException e) {
				}
			} catch (Exception e) {
				// Any other failure, such as a path part that is not a number, is only logged.
				// Fields set before the failure keep their values.
				if (Logger.LOG) {
					Logger.report(getClass(), "construct", e);
				}
			}
		}
	}

	public void hide() {
		hidden.set(true);
	}
	
	public boolean isHidden() {
		return hidden.get();
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " - " + id;
	}

	public boolean isNew() {
		return isNew.get();
	}

	/**
	 * The flag only ever goes from new to old.
	 */
	public void markAsOld() {
		if (isNew.get()) {
			isNew.set(false);
		}
	}

	public final String getRelatedKeyword() {
		return relatedKeyword;
	}

	public final Integer getRelatedCategoryId() {
		return relatedCategoryId;
	}

	public final Integer getRelatedVelleviaId() {
		return relatedVelleviaId;
	}

	public final String getCampaignId() {
		return campaignId;
	}
	
	/**
	 * The first non-null criterion decides, even when it yields false: vellevia id, then category,
	 * then keyword. The keyword case checks the vellevia against the results of the last tapped
	 * suggestion. A null vellevia is never related.
	 */
	public final boolean isRelatedTo(LightVellevia vellevia) {
		boolean related = false;
		if (vellevia != null) {
			Integer velleviaId = getRelatedVelleviaId();
			if (velleviaId != null) {
				if (vellevia.getId() == velleviaId) {
					related = true;
				}
			} else {
				// Get related category if specified
				Integer categoryId = getRelatedCategoryId();
				if (categoryId != null) {
					related = vellevia.getCategoryIds().contains(getRelatedCategoryId());
				} else {
					// Get related keywords if specified
					String keyword = getRelatedKeyword();
					if (keyword != null) {
						related = StaticTools.getLatestSuggestionTappedResultIds().contains(vellevia.getId());
					}
				}
			}
		}
		return related;
	}
	
	public final String getIcon() {
		return icon;
	}

	public final String getTitle() {
		return title;
	}

	public final String getFooter() {
		return footer;
	}

	public final String getAction() {
		return action;
	}

	public final String getTitleTextColor() {
		return titleTextColor;
	}

	public String getActionType() {
		// This returns "method()" for a Vellevia URL and the fallback text for any other URL.
		String actionType = "NON_VELLEVIA_URL";
		
		try {
			AppUrlCall call = new AppUrlCall(action);
			actionType = String.format("%s()", call.getMethod(), call.getParts() != null ? call.getParts().length : 0);
		} catch (AppUrlCall.NonVelleviaUrlException e) {
		}
		
		return actionType;
	}

	public String getOriginalId() {
		return id;
	}

	@Override
	public final int getId() {
		return id.hashCode();
	}

    @Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((campaignId == null) ? 0 : campaignId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Only the concrete class, campaignId and id count. Two rows with the same id but
		// different campaigns are different.
		if (getClass() != obj.getClass()) {
			return false;
		}
		HomeTemplateModel other = (HomeTemplateModel) obj;
		if (campaignId == null) {
			if (other.campaignId != null) {
				return false;
			}
		} else if (!campaignId.equals(other.campaignId)) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}
}
