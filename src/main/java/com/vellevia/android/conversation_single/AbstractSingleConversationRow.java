/*
 * Base view for one message row in a single conversation list, with Model wrapping a
 * ConversationRow and mapping its kind to a row Type. setModel binds the shared parts (dates,
 * direction arrows, statuses, sender image) for every non-feedback row and then hands the model to
 * the subclass through _setModel. Subclasses create their views in init, which every constructor
 * calls. While attached to a window, the row listens for a delivery broadcast that matches its
 * thread and message ids and then rebinds itself. A long press asks whether to delete the row and
 * runs a DeleteTransaction; on success the row slides out, is hidden, and a table-updated
 * broadcast is sent for its thread.
 */
package com.vellevia.android.conversation_single;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.tasks.DeleteTransaction;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.HasResponseStatus;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;

import java.util.Date;

/**
 * Base class for all implementations of conversation rows
 */
public abstract class AbstractSingleConversationRow extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, RowFactory.RowViewIf<AbstractSingleConversationRow.Model> {

    /**
     * This class represents data model that backs single conversation row
     */
    public final static class Model implements RowFactory.RowModelIf{

        /**
         * Assigned only by the constructor, which calls getType on it, so any constructed Model
         * wraps a non-null row.
         */
        private ConversationRow conversationRow;
        /**
         * Row layout type chosen once from the wrapped row's kind and returned unchanged by
         * getType.
         */
        final Type _type ;

        /**
         * Maps each ConversationRow kind to its row Type and checks that the field that kind is
         * drawn from is present: text for FEEDBACK, FB_COMMENT and TEXT_COMMENT, the emoticon id
         * for EMOTICON, and the LightVellevia for VELLEVIA. Any other kind becomes EMPTY, and it
         * is reported through DebugUtils only when Logger.LOG is on.
         */
        public Model(ConversationRow conversationRow){
            this.conversationRow = conversationRow;
            switch (conversationRow.getType()) {
                case FEEDBACK:
                    _type = Type.SINGLE_CONVERSATION_FEEDBACK;
                    if (conversationRow.getText() == null) DebugUtils.throwIllegalStateInCaseOfDebug("Text should not be null!");
                    break;
                case FB_COMMENT:
                    _type = Type.SINGLE_CONVERSATION_FACEBOOK;
                    if (conversationRow.getText() == null) DebugUtils.throwIllegalStateInCaseOfDebug("Text should not be null!");
                    break;
                case TEXT_COMMENT:
                    _type = Type.SINGLE_CONVERSATION_TEXT;
                    if (conversationRow.getText() == null) DebugUtils.throwIllegalStateInCaseOfDebug("Text should not be null!");
                    break;
                case EMOTICON:
                    _type = Type.SINGLE_CONVERSATION_EMOTICON;
                    if (conversationRow.getEmoticonId() == null) DebugUtils.throwIllegalStateInCaseOfDebug("Emoticon should not be null!");
                    break;
                case VELLEVIA:
                    _type = Type.SINGLE_CONVERSATION_VELLEVIA;
                    if (conversationRow.getVellevia() == null) DebugUtils.throwIllegalStateInCaseOfDebug("Vellevia should not be null!");
                    break;
                default:
                    if (Logger.LOG) DebugUtils.throwIllegalStateInCaseOfDebug("Unknown type :"+conversationRow.getType());
                    _type = Type.EMPTY;
            }
        }

        /**
         * This method provides access to full model object
         * @return model object
         */
        public ConversationRow getConversationRow() {
            return conversationRow;
        }

        @Override
        public Type getType() {
            return _type;
        }

        @Override
        public int getId() {
            // Uses the wrapped row's hash as the list id, so two Models around equal rows share an
            // id; 0 stands for no row.
            if(conversationRow == null){
                return 0;
            }
            return conversationRow.hashCode();
        }

        /**
         * This method returns date when conversation row was sent
         * @return date
         */
        public Date getDate() {
            if(conversationRow == null){
                return null;
            }
            return conversationRow.getSentDate();
        }

        /**
         * This method returns emoticon of this row
         * @return emoticon or null if there is no emoticon
         */
        public GetEmoticonsResponse.Emoticon getEmoticon(){
            String id = null ;
            if(conversationRow != null){
                id = conversationRow.getEmoticonId();
            }
            // Resolves the row's emoticon id against the full emoticon list from StaticTools; the
            // result is null if either the id or the list is missing.
            GetEmoticonsResponse response = StaticTools.getAllEmoticons();
            return response == null||id == null?null:response.getEmoticon(id);
        }

        /**
         * This method returns Vellevia of this row
         * @return Vellevia or null if there is no Vellevia
         */
        public LightVellevia getVellevia(){
            if(conversationRow == null){
                return null;
            }
            return conversationRow.getVellevia();
        }

        /**
         * This method retuns text message
         * @return text message or null if message is not a text one
         */
        public String getText(){
            if(conversationRow == null){
                return null;
            }
            return conversationRow.getText();
        }

        /**
         * This method indicates if message is incoming
         * @return true if message is incoming
         */
        public boolean isIncoming() {
            if(conversationRow == null){
                return false;
            }
            return conversationRow.isIncoming() ;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Single-field 31-based hash: a row hash of 5 gives 31 * 1 + 5 = 36, and a null row
            // gives 31.
            result = prime * result
                    + ((conversationRow == null) ? 0 : conversationRow.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality depends only on the wrapped row, matching hashCode, and requires the exact
            // Model class.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Model other = (Model) obj;
            if (conversationRow == null) {
                if (other.conversationRow != null)
                    return false;
            } else if (!conversationRow.equals(other.conversationRow))
                return false;
            return true;
        }
    }

    private static final long serialVersionUID = -312934435082528378L;

    public AbstractSingleConversationRow(final Context context) {
        super(context);
        // init runs inside this constructor, so when a subclass's init executes, that subclass's
        // own field initializers have not run yet.
        init();
    }

    public AbstractSingleConversationRow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractSingleConversationRow(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Current bound data, null until the first setModel; it is read by the delivery receiver and
     * by the click and long-click handlers.
     */
    private Model model ;

    /**
     * List position stored for the row interface; this class only keeps it.
     */
    private int position ;
    @Override
    public final int getPosition() {
        return position ;
    }

    @Override
    public final void setPosition(final int position) {
        this.position = position;
    }

    /**
     * One receiver per row, registered only while the row is attached to a window.
     */
    final DeliveryNotificationReceiver deliveryNotificationReceiver = new DeliveryNotificationReceiver();

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for the message types the receiver lists, so delivery broadcasts reach this
        // row only between attach and detach.
        BroadcastMessageHelper.register(deliveryNotificationReceiver.getMessageTypes(), deliveryNotificationReceiver);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Unregisters the same instance before detaching, so a row no longer in a window stops
        // reacting to deliveries.
        BroadcastMessageHelper.unregister(deliveryNotificationReceiver);
        super.onDetachedFromWindow();
    }

    private final class DeliveryNotificationReceiver extends BroadcastReceiver {

        /**
         * The single action this receiver subscribes to; onReceive checks the same string again
         * before acting.
         */
        private final String[] MESSAGE_TYPES = new String[] {
            "com.android.pinnata.DELIVERED_FOR_THREAD"
        };

        public String[] getMessageTypes() {
            return MESSAGE_TYPES;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.android.pinnata.DELIVERED_FOR_THREAD".equals(intent.getAction())) {
                // Locks on the row itself and reads model once into a local, so all checks and the
                // rebind below use one model object.
                synchronized (AbstractSingleConversationRow.this) {
                    final Model _model = model;
                    final String _threadId = intent.getStringExtra("threadId");
                    final String _messageId = intent.getStringExtra("messageId");
                    final String currentThreadId = _model.getConversationRow().getThreadId();
                    final String currentMessageId = _model.getConversationRow().getMessageId();
                    // Acts only when both the thread id and the message id from the intent equal
                    // this row's; a missing extra gives null and therefore no match.
                    if (currentThreadId.equals(_threadId) && currentMessageId.equals(_messageId)) {
                        // mark the row as delivered and redraw it
                        _model.getConversationRow().setStatus((short) 2);
                        // Rebinding with the same model re-runs the common binding and the
                        // subclass's _setModel with the updated row.
                        setModel(_model);
                    }
                }
            }
        }
    }

    /**
     * This method returns the conversation fragment of the activity that holds this row
     * <p>
     * indeed Activity is obtained from context of this view and <b>should be used with care</b>
     * @return conversation fragment or null if it is not found
     */
    final protected Fragment getConversationFragment(){
        // The cast requires the view's context to be a BetterActivity; the fragment is looked up
        // in the R.id.chat container.
        final BetterActivity owner = (BetterActivity) getContext();
        return owner.getFragmentManager().findFragmentById(R.id.chat);
    }

    /**
     * @return current model of row view
     */
    public final Model getModel(){
        return model ;
    }

    /**
     * Child classes initialize their UI in this method
     */
    protected abstract void init();

    @Override
    public final boolean onLongClick(View v) {
        final Fragment conversationFragment = getConversationFragment();
        // Captures the model at press time, so the delete acts on the pressed row even if this
        // view is later rebound to another model.
        final Model longPressedModel = model;
        // Without the conversation fragment no dialog is shown, but the long press is still
        // consumed by returning true.
        if(conversationFragment!=null){
            Dialogs.showYesNoDialog(
                    getResources().getString(R.string.v3_2_single_conversation_row_delete_title),
                    getResources().getString(R.string.v3_2_single_conversation_row_delete_question),
                    getResources().getString(R.string.v2_yes), 
                    getResources().getString(R.string.v2_no), 
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs only on the yes answer, since the no action is null. The
                            // transaction takes its activity, ids and unread state from the
                            // captured model, not from the view's current one.
                            new DeleteTransaction(){

                                @Override
                                protected BetterActivity getActivity() {
                                    return (BetterActivity) conversationFragment.getActivity();
                                }

                                @Override
                                protected boolean isConversationRowUnread() {
                                    // Counts as unread only for incoming rows that are still
                                    // unread.
                                    return 
                                            longPressedModel.conversationRow.isUnread() &&
                                            longPressedModel.conversationRow.isIncoming();
                                }

                                @Override
                                protected String getThreadId() {
                                    return longPressedModel.conversationRow.getThreadId();
                                }

                                @Override
                                protected String getMessageId() {
                                    return longPressedModel.conversationRow.getMessageId();
                                }

                                @Override
                                protected void _onPreExecute() {
                                    super._onPreExecute();
                                    // Dims the row to half opacity while the delete runs; the
                                    // error branch and any later setModel restore full opacity.
                                    AbstractSingleConversationRow.this.setAlpha(0.5f);
                                }

                                @Override
                                protected void _onPostExecute(HasResponseStatus temp) {
                                    /**
                                     * show delete animation here
                                     */
                                    if(!hasError()){
                                        // On success the row slides out to the left if incoming
                                        // and to the right if outgoing.
                                        final Animation animation = AnimationUtils.loadAnimation(
                                                AbstractSingleConversationRow.this.getContext(),
                                                longPressedModel.isIncoming()?
                                                        R.anim.v3_2_1_delete_row_slide_out_left
                                                        :R.anim.v3_2_1_delete_row_slide_out_right
                                                        );
                                        animation.setAnimationListener(new Animation.AnimationListener() {

                                            @Override
                                            public void onAnimationStart(
                                                    Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(
                                                    Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                // The row is hidden and the thread's table change
                                                // announced only once the slide-out has finished.
                                                longPressedModel.conversationRow.hide();
                                                BroadcastMessageHelper.sendBroadcastMessageSingleConversationTableUpdated(getThreadId());
                                            }
                                        });
                                        AbstractSingleConversationRow.this.startAnimation(animation);
                                    } else {
                                        // On error the row returns to full opacity and is not
                                        // hidden.
                                        AbstractSingleConversationRow.this.setAlpha(1f);
                                    }
                                    // The parent post-execute runs in both cases, after the row's
                                    // own handling.
                                    super._onPostExecute(temp);
                                }

                            }.executeIt(new String[] {});
                        }
                    }, 
                    null, 
                    conversationFragment.getActivity()
                    );
        }
        // Returning true consumes the long press, so no normal click follows it.
        return true ;
    }

    @Override
    public final void onClick(View v) {
        // Forwards the click only when the context is a BetterActivity and a row is bound;
        // otherwise it reports through DebugUtils.
        if(getContext() instanceof BetterActivity && model!=null && model.conversationRow!=null){
            if(getModel().conversationRow.isNew()){
                // Clears the row's new flag before the subclass handles the click.
                getModel().conversationRow.resetNew();
            }
            _onClick(v);
        } else {
            DebugUtils.throwIllegalStateInCaseOfDebug("Context should be BetterActivity, but it was "+getContext().getClass().getName());
        }
    }

    /**
     * Child class will be notified only if context for View contains BetterActivity
     * and the model of this row is set up
     * @param v view that was clicked
     */
    abstract protected void _onClick(View v);

    @Override
    public final void setModel(final Model model) {

        // Stores the model first, because the delivery receiver and the click handlers read this
        // field.
        this.model = model;
        // Resets the opacity that a pending or failed delete may have lowered on this view.
        this.setAlpha(1f);

        // feedback rows have no arrows, statuses or dates
        if(model.getType()!=RowFactory.RowModelIf.Type.SINGLE_CONVERSATION_FEEDBACK){

            // Both date views get the same formatted sent date; only the one for the row's
            // direction is made visible below.
            incoming_date.setText(
                    CommonUtils.formatConversationDate( 
                            model.getDate(), 
                            getContext()));

            outgoing_date.setText(
                    CommonUtils.formatConversationDate(
                            model.getDate(), 
                            getContext()));

            if (model.isIncoming()) {

                arrow_incoming.setVisibility(View.VISIBLE);
                incoming_status.setVisibility(View.VISIBLE);
                incoming_date.setVisibility(View.VISIBLE);
                senderImage.setVisibility(View.VISIBLE);

                arrow_outgoing.setVisibility(View.GONE);
                outgoing_status.setVisibility(View.GONE);
                outgoing_date.setVisibility(View.GONE);

                // With a known other user, the small profile image is loaded with the circle
                // placeholder passed twice, and their initials and background colour are set;
                // otherwise only the placeholder is shown.
                final LightContact si = model.conversationRow.getOtherUser();
                if(si!=null){
                    senderImage.load(
                            si.getProfileImageUrlSmall(), 
                            R.drawable.v3_home_friend_circle_placeholder, 
                            R.drawable.v3_home_friend_circle_placeholder, 
                            false);
                    senderImage.setFriendInitials(
                            si.getBackgroundColor(), 
                            si.getInitials());
                } else {
                    senderImage.setImageResource(R.drawable.v3_home_friend_circle_placeholder);
                }

                // Width is set back to WRAP_CONTENT on each incoming bind.
                incoming_date.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

            } else {
                arrow_incoming.setVisibility(View.GONE);
                incoming_status.setVisibility(View.GONE);
                incoming_date.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the sender image's space in the layout on
                // outgoing rows.
                senderImage.setVisibility(View.INVISIBLE);

                arrow_outgoing.setVisibility(View.VISIBLE);
                outgoing_status.setVisibility(View.VISIBLE);
                outgoing_date.setVisibility(View.VISIBLE);

                outgoing_date.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            }

        }
        // Called for every type, feedback included, after the common views are set.
        _setModel(model);
    }

    /**
     * This method is called after the common row views have been set up
     * @param model Data
     */
    protected abstract void _setModel(Model model);

    /**
     * The date, arrow and status views and senderImage are dereferenced by setModel for every
     * non-feedback row, so a subclass must assign them before such a row is bound.
     */
    protected TextView incoming_date ;
    protected TextView outgoing_date;

    protected View arrow_incoming;
    protected View arrow_outgoing;

    protected ImageView incoming_status;
    protected ImageView outgoing_status ;

    protected ImageView imageIndicator ;

    protected View wrapper ;

    /**
     * This view shows profile image of sender on an incoming row
     */
    protected ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent senderImage ;

}
