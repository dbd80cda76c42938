/*
 * A fragment panel that offers two subscription product ids, one behind the monthly box and one
 * behind the yearly box, and sends a tapped choice to the hosting activity. Each onStart sizes and
 * places the boxes, makes them and the back button clickable, and asks InAppPurchasesTools for
 * store prices, which are written into the price labels as they arrive. animateShow plays a
 * chained entrance: the root fades in, the facts view slides down, both boxes slide up, and then
 * the prices fade in. The ANIMATED flag lets that run only once per instance, so later calls only
 * make the panel visible again. The billing helper and Kindle observer are only stored here,
 * behind the InAppPurchaseHelper getters and setters.
 */
package com.vellevia.android.vellevia_premium;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.billing.IabHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.InAppPurchasesTools;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.android.tasks.SendVelleviaTask;
import com.vellevia.android.utils.UiUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class PaymentsFragment extends Fragment implements InAppPurchasesTools.InAppPurchaseHelper,View.OnClickListener {

    /**
     * Set to true when the first animateShow call claims the entrance animation and never cleared
     * in this class; it is also the lock for that check-and-set.
     */
    private final AtomicBoolean ANIMATED = new AtomicBoolean(false);
	/**
	 * Stored only through setInAppPaymentsHelper and returned by getInAppPaymentsHelper; this
	 * class never reads it directly.
	 */
	private IabHelper inAppPaymentsHelper;
	private InAppPurchasesTools.KindlePurchasingObserver kindlePurchasingObserver;

	/**
	 * Under ActSendVellevia46 the activity hides the panel and its result is returned. Otherwise
	 * the fragment hides itself, makes its root invisible and always returns true.
	 */
	public boolean close() {
		if(getActivity() instanceof ActSendVellevia46) {
			return ((ActSendVellevia46)getActivity()).hidePayments(null);
		}
		else {
			getActivity().getFragmentManager().beginTransaction().hide(this).commit();
			// The hide is committed as a queued transaction, so onPostHide also makes the root
			// invisible right away.
			onPostHide();
			return true;
		}
	}

    @Override
    public void onStart() {
        // Runs on every start, so the layout is fixed again and prices are queried again each time
        // the fragment returns to the foreground.
        super.onStart();
        fixLayout();
        fixListeners();
        retrieveActualPrices();
    }

    /**
     * Runs the given animations one after another, each on the view at the same index.
     */
    private void animate(final int[] viewResIds,final int[] animationIds,final Runnable onPost) {
        // Ends the chain, and onPost never runs if the first call gets empty arrays.
        if(viewResIds.length==0) return;
        // Both arrays must be the same length; the JUnit assertion throws if they are not.
        Assert.assertEquals(viewResIds.length,animationIds.length);
        final int animationId = animationIds[0];
        final int viewResId = viewResIds[0];
        Animation animation = AnimationUtils.loadAnimation(getActivity(),animationId);
        View view = getView().findViewById(viewResId);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Each view is made visible only when its own animation starts, so it can stay
                // hidden until its turn.
                getView().findViewById(viewResId).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Moves on by recursing with both arrays minus their first entry. For views {a,b}
                // and animations {x,y}, a plays x, then b plays y, then onPost runs after the last
                // one ends.
                if(viewResIds.length > 1) {
                    int[] restViews = Arrays.copyOfRange(viewResIds,1,viewResIds.length);
                    int[] restAnimations = Arrays.copyOfRange(animationIds,1,animationIds.length);
                    animate(restViews,restAnimations,onPost);
                } else {
                    if(onPost != null) {
                        onPost.run();
                    }
                }
            }
        });
        view.startAnimation(animation);
    }

    public void onPostHide() {
	    getView().setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns true only for the call that actually starts the entrance animation.
	 */
	public boolean animateShow() {
        synchronized (ANIMATED) {
            // Already animated: just undo onPostHide's INVISIBLE and report that nothing was
            // started.
            if(ANIMATED.get()) {
                getView().setVisibility(View.VISIBLE);
                return false;
            }
            ANIMATED.set(true);
        }
		View v = getView();
		// The flag is already set at this point, so any later call takes the early branch above.
		if(v == null) {
			return false;
		}
		v.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.v2_5_subscription_propose_fadein_background);

		animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                getView().setVisibility(View.VISIBLE);
            }

            @Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
                // The facts view slides down only after the background fade ends; the boxes wait
                // for the facts view in turn.
                animate(new int[]{R.id.facts}
                        ,new int[]{R.anim.v2_5_subscription_propose_slidedown_text}
                        ,new Runnable() {
                    @Override
                    public void run() {
                        Animation animationMonthly = AnimationUtils.loadAnimation(getActivity(),R.anim.v2_5_subscription_propose_slidedup_boxes);
                        animationMonthly.setDuration(100);
                        Animation animationYearly = AnimationUtils.loadAnimation(getActivity(),R.anim.v2_5_subscription_propose_slidedup_boxes);
                        // Only the yearly box has a listener, so both prices fade in when the
                        // yearly slide ends, whatever the monthly slide is doing.
                        animationYearly.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation anim) {}

                            @Override
                            public void onAnimationRepeat(Animation anim) {}

                            @Override
                            public void onAnimationEnd(Animation anim) {
                                CommonUtils.fadeIn(getView().findViewById(R.id.yearly_price), getActivity());
                                CommonUtils.fadeIn(getView().findViewById(R.id.monthly_price), getActivity());
                            }
                        });
                        // Replaces the 100 set above, so the monthly box slides for 120 ms while
                        // the yearly box keeps the duration from the resource.
                        animationMonthly.setDuration(120);
                        getView().findViewById(R.id.monthly_background).startAnimation(animationMonthly);
                        getView().findViewById(R.id.yearly_background).startAnimation(animationYearly);
                    }
                });
			}
		});
		v.startAnimation(animation);
		return true;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout_ attributes from the XML are not resolved
		// against a container.
		return inflater.inflate(R.layout.v3_payments_fragment, null);
	}

	private void fixListeners() {
		// Each box and its price label share one handler, so a tap on either one buys the same
		// product.
		for(int i : new int[]{R.id.monthly_background, R.id.monthly_price, R.id.yearly_background, R.id.yearly_price, R.id.btn_back}) {
			getView().findViewById(i).setClickable(true);
			getView().findViewById(i).setOnClickListener(this);
		}
	}

    private void fixLayout() {
        // Every size and margin here goes through UiUtils.fixViewSize or UiUtils.toAndroidLength
        // rather than being used as raw pixels.
        UiUtils.fixViewSize(getView().findViewById(R.id.facts), 484, 401);
        {
            int i = R.id.monthly_background, w = 277, h = 354;
            View v = getView().findViewById(i);
            UiUtils.fixViewSize(v, w, h);
            // The cast needs the parent layout to supply MarginLayoutParams; any other kind throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.leftMargin = UiUtils.toAndroidLength(28);
            p.bottomMargin = UiUtils.toAndroidLength(4);
        }
        {
            TextView v = (TextView) getView().findViewById(R.id.monthly_price);
            v.setTypeface(TypeFaces.createDefaultLight(getActivity()));
            // COMPLEX_UNIT_PX makes the converted length count as pixels, not as sp.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.toAndroidLength(50));
            UiUtils.fixViewSize(v, 160, 80);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.bottomMargin = UiUtils.toAndroidLength(132);
            p.leftMargin = UiUtils.toAndroidLength(81);
        }
        {
            // The yearly box mirrors the monthly one from the right edge, but it is taller (423
            // against 354), and its price sits higher (bottom margin 172 against 132).
            int i = R.id.yearly_background, w = 277, h = 423;
            View v = getView().findViewById(i);
            UiUtils.fixViewSize(v, w, h);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.rightMargin = UiUtils.toAndroidLength(28);
            p.bottomMargin = UiUtils.toAndroidLength(4);
        }
        {
            TextView v = (TextView) getView().findViewById(R.id.yearly_price);
            v.setTypeface(TypeFaces.createDefaultLight(getActivity()));
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.toAndroidLength(50));
            UiUtils.fixViewSize(v, 160, 80);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.bottomMargin = UiUtils.toAndroidLength(172);
            p.rightMargin = UiUtils.toAndroidLength(81);
        }
    }

	private void retrieveActualPrices() {
		if(Logger.LOG) Logger.Log(SendVelleviaTask.class,"RetrievePrice#_doInBackground","begin");
		List<String> productIds = Arrays.asList(
				new String[]{
                        "auto_subscription.tier_1_5",
                        "auto_subscription.tier_12_20",
				});
		// One RetrievePrice request covers both product ids; results come back one product at a
		// time through onPriceRetrieve.
		InAppPurchasesTools.initializeInAppPaymentsHelper(this, new InAppPurchasesTools.RetrievePrice<PaymentsFragment>(this, productIds.toArray(new String[0])) {

			@Override
			protected void onError(String errorString) {
				// A failed query is only reported; the labels keep the text they had.
				BugHandler.sendException(new Exception("queryInventoryAsync failed. ErrorCode: " + errorString));
			}

			@Override
			protected void onPriceRetrieve(String productId, String price) {
				// Product ids map to labels here; any other id is ignored.
				if("auto_subscription.tier_12_20".equals(productId)) {
					TextView textView = (TextView) getView().findViewById(R.id.yearly_price);
					textView.setText(price);
				} else if("auto_subscription.tier_1_5".equals(productId)) {
					TextView textView = (TextView) getView().findViewById(R.id.monthly_price);
					textView.setText(price);
				}
			}


		});

	}	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// break and return both end the method, since there is nothing after the switch.
		case R.id.btn_back:
			close();
			break;
		case R.id.yearly_background:
		case R.id.yearly_price:
            String productId = "auto_subscription.tier_12_20";
			purchase(productId);
			return;
		case R.id.monthly_background:
		case R.id.monthly_price:
			// Reuses the variable declared in the yearly case, because all cases of a switch share
			// one scope; it is assigned here before it is used.
			productId = "auto_subscription.tier_1_5";
			purchase(productId);
			return;
		default:
			return;
		}
	}

	private void purchase(String productId) {
		// Under any other host activity the tap does nothing.
		if(getActivity() instanceof ActSendVellevia) {
			((ActSendVellevia) getActivity()).sendVelleviaUsingSubscription(this,productId);
		} else if(getActivity() instanceof ActSendVellevia46) {
			((ActSendVellevia46) getActivity()).sendVelleviaUsingSubscription(this,productId);
		}
	}

	@Override
	public PAYMENT_METHOD getPaymentMethod() {
		return PAYMENT_METHOD.GOOGLE;
	}

	@Override
	public void setInAppPaymentsHelper(IabHelper inAppPaymentsHelper) {
		this.inAppPaymentsHelper = inAppPaymentsHelper;
	}

	@Override
	public IabHelper getInAppPaymentsHelper() {
		return inAppPaymentsHelper;
	}

	@Override
	public void goBack() {
		// A detached fragment does nothing; an attached host must be a BetterActivity, or the cast
		// throws.
		if(getActivity() != null) {
			((BetterActivity)getActivity()).goBack();
		}
	}

	@Override
	public InAppPurchasesTools.KindlePurchasingObserver getKindlePurchasingManager() {
		return kindlePurchasingObserver;
	}

	@Override
	public void setKindlePurchaseManager(
			InAppPurchasesTools.KindlePurchasingObserver kindlePurchaseManager) {

		this.kindlePurchasingObserver = kindlePurchaseManager;
	}

}
