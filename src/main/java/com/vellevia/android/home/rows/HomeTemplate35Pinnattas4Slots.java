/*
 * A home-feed row that shows a header with icon and title, a middle section of four image tiles in
 * two rows of two, and a footer. The constructor inflates the layout and sizes every part in
 * 640-wide design units. Attaching to a window makes the row and each tile clickable with this
 * same listener. bindModel passes the Model's container, footer, title, items and "more" count to
 * HomeTemplate35Helper. onClick dispatches on the tapped view's tag.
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
 * The row is its own click listener, both for the whole row and for each of the four tiles.
 */
public class HomeTemplate35Pinnattas4Slots extends AbstractHomeTemplate<HomeTemplate35Pinnattas4Slots.Model> implements RowFactory.RowViewIf<HomeTemplate35Pinnattas4Slots.Model>, View.OnClickListener {

    private static final long serialVersionUID = -709985448349320464L;

    private final ImageView icon;
    private final TextView headerTitle;
    private final View footer;
    /**
     * Index 0 to 3 maps to slot_1 to slot_4, and the tiles reach setPinnattasModel in that order.
     */
    private final LazyLoadingBadgedVelleviaImageView[] velleviaSlots = new LazyLoadingBadgedVelleviaImageView[4];

    private int position;

    /**
     * Heights are in the 640-wide design units used by UiUtils.fixViewSize. middleSectionHeight is
     * 2 × velleviaSlotHeight (2 × 186 = 372), one height per tile row.
     */
    protected final int headerAndFooterHeight = 135;
    protected final int velleviaSlotHeight = 186;
    protected final int middleSectionHeight = 372;

    public HomeTemplate35Pinnattas4Slots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_pinnatta_4_slots, this, true);

        icon = (ImageView) findViewById(R.id.icon);
        headerTitle = (TextView) findViewById(R.id.header_title);
        footer = findViewById(R.id.footer);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        TextView footerText = (TextView) findViewById(R.id.footer_text);

        // sum of modules
        final int modulesSum = headerAndFooterHeight + middleSectionHeight;// = 507

        // The helper receives the 507-unit total together with the header and footer views; the
        // middle section is sized separately right after.
        HomeTemplate35Helper.fixContainer(context, modulesSum, container, icon, headerTitle, footer, footerText);

        UiUtils.fixViewSize(findViewById(R.id.middle_section), 640, middleSectionHeight);

        velleviaSlots[0] = (LazyLoadingBadgedVelleviaImageView) findViewById(R.id.slot_1);
        velleviaSlots[1] = (LazyLoadingBadgedVelleviaImageView) findViewById(R.id.slot_2);
        velleviaSlots[2] = (LazyLoadingBadgedVelleviaImageView) findViewById(R.id.slot_3);
        velleviaSlots[3] = (LazyLoadingBadgedVelleviaImageView) findViewById(R.id.slot_4);

        for (LazyLoadingBadgedVelleviaImageView slot : velleviaSlots) {
            // Each tile is 320 units wide, half of 640, so two tiles fit per row, and two rows of
            // 186 fill the 372-unit middle section.
            UiUtils.fixViewSize(slot, 320, velleviaSlotHeight);
        }
    }

    public HomeTemplate35Pinnattas4Slots(Context context) {
        this(context, null, 0);
    }

    public HomeTemplate35Pinnattas4Slots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // This runs on every attach; re-adding is harmless because setOnClickListener replaces the
        // previous listener rather than adding a second one.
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
        HomeTemplate35Helper.setModel((RelativeLayout) findViewById(R.id.container), model);
        HomeTemplate35Helper.setFooterModel(footer, model.getFooter());
        HomeTemplate35Helper.setHeaderTitle(headerTitle, model.getTitle(), model.getTitleTextColor());
        // The more count travels with the items; the Model constructor expects items plus more to
        // cover at least the four slots.
        HomeTemplate35Helper.setPinnattasModel(velleviaSlots, model.getPinnattas(), model.getMore());
    }

    public static class Model extends HomeTemplateModel {
        private static final long serialVersionUID = 1296516003310825984L;
        private final LightVellevia[] pinnattas;
        private final int more;

        public Model(String icon, LightVellevia[] pinnattas, int more, String title, String titleTextColor, String footer, String action, String id, String campaignId) {
            super(icon, title, titleTextColor, footer, action, id, campaignId);
            this.pinnattas = pinnattas;
            this.more = more;

            // The check runs only when Logger.LOG is set; for example 3 items with more = 1 gives
            // 4 and passes, while 2 items with more = 1 fails.
            if (Logger.LOG) {
                Assert.assertTrue(pinnattas.length + more >= 4);
            }
        }

        public int getMore() {
            return more;
        }

        public LightVellevia[] getPinnattas() {
            return pinnattas;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.HOME_TEMPLATE_PINNATTAS_4_SLOTS;
        }

    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void onClick(View v) {
        // The tap is recorded before branching, so both the item path and the action path record
        // it.
        StaticTools.setLatestSuggestionTapped(this.model);
        try {
            // A view tagged with a LightVellevia opens that item. Any other view, including the
            // row itself or one with a null tag, opens the model's action.
            if (LightVellevia.class.isInstance(v.getTag())) {
                LightVellevia vellevia = (LightVellevia) v.getTag();
                // Casting the context to BetterActivity throws if the row is hosted elsewhere; the
                // catch below absorbs that.
                HomeTemplate35Helper.onSignleVelleviaTap((BetterActivity) getContext(), v, this.model, vellevia);
            } else {
                // The statistics call here belongs only to the non-item path.
                Statistics.onHomeSuggestionTap(this.model);
                AppUrlHandler.get().gotoUrl(this.model.getAction(), (BetterActivity) getContext());
            }
        } catch (Exception e) {
            // A failure is logged only when Logger.LOG is set but is always sent to BugHandler;
            // either way the tap is swallowed.
            if (Logger.LOG) {
                Logger.report(HomeTemplate35Pinnattas4Slots.class, "onClick", e);
            }
            BugHandler.sendException(e);
        }
    }

}
