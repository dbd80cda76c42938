/*
 * Holds the fixed definition of one field plus the set of views bound to it. Views register and
 * unregister through addRelatedView and removeRelatedView, usually as they attach and detach. A
 * view that changes the value calls onChanged with itself, and every other registered view
 * redraws. The set is guarded by its own lock, and readObject rebuilds it after deserialization,
 * since transient fields come back null.
 */
package com.vellevia.android.vellevia_overview.rows;

import com.vellevia.android.utils.RowFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One customization field of a vellevia (text, number, list, photo, audio or the card), as parsed
 * from its customizeData. The row id is its position in the vellevia's customization list.
 *
 * The views that currently show the model register as related views, so a change made in one of
 * them can be shown in the others. They are not serialized: a model put in an Intent carries only
 * its values.
 */
public abstract class VelleviaOverviewCustomizationRowAbstractModel implements RowFactory.RowModelIf {

    /**
     * Fixed so that serialized models stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 2675112096457210135L;

    private final int velleviaId;
    private final int position;
    private final String label;
    private final String variable;
    private final String defaultValue;
    private final boolean isRequired;

    /**
     * Subclasses iterate it while holding its lock.
     */
    protected transient Set<VelleviaOverviewCustomizationRowIf> relatedViews = new HashSet<VelleviaOverviewCustomizationRowIf>();

    /**
     * Subclasses pass the parsed values; none of them can change afterwards.
     */
    protected VelleviaOverviewCustomizationRowAbstractModel(int velleviaId, int position,
            String label, String variable, String defaultValue, boolean isRequired) {
        this.velleviaId = velleviaId;
        this.position = position;
        this.label = label;
        this.variable = variable;
        this.defaultValue = defaultValue;
        this.isRequired = isRequired;
    }

    public int getVelleviaId() {
        return velleviaId;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Uses the position, so ids are unique within one vellevia as long as positions are.
     */
    @Override
    public int getId() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public String getVar() {
        return variable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return isRequired;
    }

    /**
     * True once the user gave this field a value of their own.
     */
    public abstract boolean isUserDefinedValueSet();

    /**
     * Points the user at this field when it is required and still empty on send.
     */
    public abstract void notifyUIForMissingCustomization();

    public void addRelatedView(VelleviaOverviewCustomizationRowIf view) {
        // Adding a view that is already registered changes nothing, since the set holds each view
        // once.
        synchronized (relatedViews) {
            relatedViews.add(view);
        }
    }

    public void removeRelatedView(VelleviaOverviewCustomizationRowIf view) {
        synchronized (relatedViews) {
            relatedViews.remove(view);
        }
    }

    /**
     * Redraws every related view but the source of the change. A null source redraws them all.
     * The views are copied first, because updateUI may register or unregister views.
     */
    public void onChanged(VelleviaOverviewCustomizationRowIf source) {
        final List<VelleviaOverviewCustomizationRowIf> views;
        synchronized (relatedViews) {
            // The lock is held only for the copy, so updateUI runs without it.
            views = new ArrayList<VelleviaOverviewCustomizationRowIf>(relatedViews);
        }
        for (VelleviaOverviewCustomizationRowIf view : views) {
            // Compared by identity: only the very view that made the change is skipped.
            if (view != source) {
                view.updateUI();
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run on deserialization, so without this the set would be null
        // and the next synchronized block would throw.
        relatedViews = new HashSet<VelleviaOverviewCustomizationRowIf>();
    }
}
