/*
 * Builds the two-slot home row and routes its taps. The constructor inflates the layout and passes
 * the summed header, footer and slot height to fixContainer. It then sizes the middle section and
 * both slots; click listeners are attached each time the row is attached to a window. bindModel
 * fills the header, footer and slots through HomeTemplate35Helper, and setPinnattasModel leaves
 * each slot's LightVellevia as its tag. onClick reads that tag to choose between opening one
 * vellevia and running the row action. Model carries the pinnattas array plus a count of further
 * items.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.LazyLoadingBadgedVelleviaImageView;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightVellevia;

import junit.framework.Assert;

/**
 * Home row with two vellevia slots between the header and footer. A tap on a slot opens that
 * vellevia. A tap elsewhere, or on a counter slot, runs the row action.
 */
public class HomeTemplate35Pinnattas2Slots extends AbstractHomeTemplate<HomeTemplate35Pinnattas2Slots.Model>
        implements RowFactory.RowViewIf<HomeTemplate35Pinnattas2Slots.Model>, View.OnClickListener {

    private static final long serialVersionUID = -709985448349320464L;
    private final ImageView icon;
    private final TextView headerTitle;
    private final View footer;
    private final LazyLoadingBadgedVelleviaImageView[] velleviaSlots = new LazyLoadingBadgedVelleviaImageView[2];
    /**
     * Design heights visible to subclasses; the container height is the header-and-footer height
     * plus the middle section height.
     */
    protected final int headerAndFooterHeight = 135;
    protected final int velleviaSlotHeight = 186;
    /**
     * Equal to velleviaSlotHeight, since the middle section holds a single row of slots.
     */
    protected final int middleSectionHeight = velleviaSlotHeight;
    private int position;


    public HomeTemplate35Pinnattas2Slots(Context context) {
        this(context, null);
    }

    public HomeTemplate35Pinnattas2Slots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTemplate35Pinnattas2Slots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_pinnatta_2_slots, this, true);
        this.icon = (ImageView) findViewById(R.id.icon);
        this.headerTitle = (TextView) findViewById(R.id.header_title);
        this.footer = findViewById(R.id.footer);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        TextView footerText = (TextView) findViewById(R.id.footer_text);
        // 135 plus 186 gives a container height of 321.
        int homeTemplate35HeightIphone = headerAndFooterHeight + middleSectionHeight;
        HomeTemplate35Helper.fixContainer(context, homeTemplate35HeightIphone, container, icon, headerTitle, footer, footerText);

        // 186 matches velleviaSlotHeight, and two 320-wide slots fill the 640 width.
        UiUtils.fixViewSize(findViewById(R.id.middle_section), 640, 186);
        // Array order follows the layout ids. setPinnattasModel fills the slots in this order, so
        // slot_2, as the last slot, is the one that becomes the counter.
        velleviaSlots[0] = (LazyLoadingBadgedVelleviaImageView) findViewById(R.id.slot_1);
        velleviaSlots[1] = (LazyLoadingBadgedVelleviaImageView) findViewById(R.id.slot_2);
        for (LazyLoadingBadgedVelleviaImageView slot : velleviaSlots) {
            UiUtils.fixViewSize(slot, 320, 186);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are set on every attach rather than in the constructor; setting them again
        // replaces the earlier listener on each view.
        addOnClickListeners();
    }

    private void addOnClickListeners() {
        setClickable(true);
        setOnClickListener(this);
        for (LazyLoadingBadgedVelleviaImageView velleviaSlot : velleviaSlots) {
            velleviaSlot.setClickable(true);
            velleviaSlot.setOnClickListener(this);
        }
    }

    @Override
    public void bindModel(Model model) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        HomeTemplate35Helper.setModel(container, model);
        HomeTemplate35Helper.setFooterModel(footer, model.getFooter());
        HomeTemplate35Helper.setHeaderTitle(headerTitle, model.getTitle(), model.getTitleTextColor());
        // Passes the model's more count, so an overflow turns the second slot into a counter.
        HomeTemplate35Helper.setPinnattasModel(velleviaSlots, model.getPinnattas(), model.getMore());
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void onClick(View v) {
        // This is recorded before the try block, so it holds even if routing fails.
        StaticTools.setLatestSuggestionTapped(model);
        try {
            // Slots carry their LightVellevia as tag. The row itself, and a counter slot with a
            // null tag, take the else branch.
            if (LightVellevia.class.isInstance(v.getTag())) {
                LightVellevia vellevia = (LightVellevia) v.getTag();
                HomeTemplate35Helper.onSignleVelleviaTap((BetterActivity) getContext(), v, model, vellevia);
            } else {
                // Slot taps record statistics inside onSignleVelleviaTap, so this branch records
                // its own.
                Statistics.onHomeSuggestionTap(model);
                AppUrlHandler.get().gotoUrl(model.getAction(), (BetterActivity) getContext());
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(HomeTemplate35Pinnattas2Slots.class, "onClick", e);
            }
            BugHandler.sendException(e);
        }
    }

    public static class Model extends HomeTemplateModel {
        private static final long serialVersionUID = 1296516003310825984L;
        private final LightVellevia[] pinnattas;
        private final int more;

        public Model(String icon, LightVellevia[] pinnattas, int more, String title, String titleTextColor, String footer, String action, String id, String campaignId) {
            super(icon, title, titleTextColor, footer, action, id, campaignId);
            this.pinnattas = pinnattas;
            this.more = more;
            // When Logger.LOG is on, pinnattas plus more must total 2 or 3. For example, 2
            // pinnattas with more 1 pass, and the counter becomes 2 - 2 + 1 + 1 = 2. With 2
            // pinnattas and more 0, both slots are filled and there is no counter.
            if (Logger.LOG) Assert.assertTrue(pinnattas.length + more >= 2 && pinnattas.length + more < 4);
        }

        public int getMore() {
            return more;
        }

        public LightVellevia[] getPinnattas() {
            return pinnattas;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.HOME_TEMPLATE_PINNATTAS_2_SLOTS;
        }
    }


}
