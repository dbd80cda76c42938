/*
 * Combines a vellevia's definition with customer-supplied values. The constructor copies the id,
 * orientation and premium flag, and turns each customization row of the vellevia into a
 * CustomizationDataEntry with a type-specific maximum length. It then merges three key-value
 * sources into one map. CustomizationDataEntry can also be built from JSON, where a type string is
 * mapped to a row type. updateCustomizationData can be called after construction to merge more
 * JSON into the same map that getDefaultCustomData returns.
 */
package com.vellevia.models;

import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAbstractModel;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAudio;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowCard;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowNumber;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowText;
import com.vellevia.android.utils.RowFactory.RowModelIf.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small Wrapper class to provide the {@link LightVellevia} with the Customer data.
 */
public class PersonalizedVellevia {

    /**
     * One customizable field: its row type, variable name, label, length limit and default value.
     */
    public static class CustomizationDataEntry {
        private static final String JSON_DEFAULT_VALUE = "default";
        private static final String JSON_MAX_LENGTH = "maxLength";
        private static final String JSON_LABEL = "label";
        private static final String JSON_VAR = "var";
        private static final String JSON_TYPE = "type";
        private final Type type;
        private final String var;
        private final String label;
        private final int maxLength;
        private final String defaultValue;

        /**
         * The type, var, label and maxLength keys are required, and a missing or mistyped one
         * throws JSONException. The default key is optional and becomes an empty string when
         * absent.
         */
        public CustomizationDataEntry(JSONObject json) throws JSONException {
            this.type = decode(json.getString(JSON_TYPE));
            this.var = json.getString(JSON_VAR);
            this.label = json.getString(JSON_LABEL);
            this.maxLength = json.getInt(JSON_MAX_LENGTH);
            if (json.has(JSON_DEFAULT_VALUE)) {
                this.defaultValue = json.getString(JSON_DEFAULT_VALUE);
            } else {
                this.defaultValue = "";
            }
        }

        public CustomizationDataEntry(Type type, String var, String label, int maxLength, String defaultValue) {
            this.type = type;
            this.var = var;
            this.label = label;
            this.maxLength = maxLength;
            this.defaultValue = defaultValue;
        }


        /**
         * Maps the JSON type strings audio, photo, text, number and list to row types. Any other
         * string, including null, is passed to DebugUtils.throwIllegalStateInCaseOfDebug and, if
         * that returns, falls back to the card type, which no string maps to directly.
         */
        private static Type decode(String type) {
            final Type decodedType;
            if ("audio".equals(type)) {
                decodedType = Type.VELLEVIA_OVERVIEW_CUSTOM_AUDIO;
            } else if ("photo".equals(type)) {
                decodedType = Type.VELLEVIA_OVERVIEW_CUSTOM_PHOTO;
            } else if ("text".equals(type)) {
                decodedType = Type.VELLEVIA_OVERVIEW_CUSTOM_TEXT;
            } else if ("number".equals(type)) {
                decodedType = Type.VELLEVIA_OVERVIEW_CUSTOM_NUMBER;
            } else if ("list".equals(type)) {
                decodedType = Type.VELLEVIA_OVERVIEW_CUSTOM_LIST;
            }  else {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected type:" + type);
                decodedType = Type.VELLEVIA_OVERVIEW_CUSTOM_CARD;
            }
            return decodedType;
        }

        public Type getType() {
            return type;
        }

        public String getVar() {
            return var;
        }

        public String getLabel() {
            return label;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    private static final String JSON_ORIENTATION = "orientation";
    private static final String ORIENTATION_PORTRAIT = "portrait";
    private static final String JSON_CUSTOMIZATION_DATA = "customizationData";

    /**
     * Built in the constructor in the order of vellevia.getCustomization(); getCustomizationData
     * hands out this list itself.
     */
    private final List<CustomizationDataEntry> customizationData = new ArrayList<CustomizationDataEntry>();
    private final ConversationRow transaction;
    private final int velleviaId;
    private final boolean isPortrait;
    private final boolean isPreview;
    private final boolean premium;
    private final String postPlaybackAction;
    private final String card;
    /**
     * Merged key-value data; updateCustomizationData also changes it after construction.
     */
    private final Map<String, String> defaultCustomData;


    public PersonalizedVellevia(LightVellevia vellevia, boolean isPreview, String customerData, String card, ConversationRow transactionData, String onPostPlaybackAction) {
        this.transaction = transactionData;
        this.velleviaId = vellevia.getId();
        this.isPortrait = vellevia.isPortrait();
        this.isPreview = isPreview;
        this.premium = vellevia.isPremium();
        this.postPlaybackAction = onPostPlaybackAction;
        customizationData.clear();
        for (VelleviaOverviewCustomizationRowAbstractModel customizationRow : vellevia.getCustomization()) {
            final int maxLength;
            // Each cast relies on the row's reported type matching its model class; a mismatch
            // throws ClassCastException. Photo and list rows, and any other type, get a maxLength
            // of 0.
            switch (customizationRow.getType()) {
                case VELLEVIA_OVERVIEW_CUSTOM_AUDIO:
                    // The audio limit is narrowed to int by the cast.
                    maxLength = (int)(((VelleviaOverviewCustomizationRowAudio.Model)customizationRow).getMaxLength());
                    break;
                case VELLEVIA_OVERVIEW_CUSTOM_NUMBER:
                    maxLength = ((VelleviaOverviewCustomizationRowNumber.Model)customizationRow).getMaxLength();
                    break;
                case VELLEVIA_OVERVIEW_CUSTOM_TEXT:
                    maxLength = ((VelleviaOverviewCustomizationRowText.Model)customizationRow).getMaxLength();
                    break;
                case VELLEVIA_OVERVIEW_CUSTOM_CARD:
                    maxLength = ((VelleviaOverviewCustomizationRowCard.Model)customizationRow).getMaxLength();
                    break;
                default: {
                    maxLength = 0;
                    break;
                }
            }
            // Var, label and default value come straight from the row, so entries mirror the rows
            // one for one.
            customizationData.add(new CustomizationDataEntry(customizationRow.getType(), customizationRow.getVar(), customizationRow.getLabel(), maxLength, customizationRow.getDefaultValue()));
        }
        this.card = card;
        // Later sources overwrite earlier ones for the same key: vellevia defaults, then
        // customerData, then the transaction's custom data. For example, default {"n":"A"},
        // customerData {"n":"B"} and transaction {"n":"C"} leave "C".
        this.defaultCustomData = new HashMap<String, String>();
        defaultCustomData.putAll(vellevia.getDefaultCustomData());
        // Both merges sit in one try block, so if customerData fails to parse, the transaction
        // data is never merged.
        try {
            if (customerData != null) {
                updateCustomizationData(customerData);
            }
            if (transactionData != null) {
                // The transaction's custom data string must hold a JSON object. Each of its keys
                // is read with getString and overwrites any earlier value.
                final JSONObject customData = new JSONObject(transactionData.getCustomDataString());
                final Iterator<String> iter = customData.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    defaultCustomData.put(key, customData.getString(key));
                }
            }
        }  catch (Exception e) {
            // On a parse failure the vellevia defaults are put again, overwriting any values
            // already merged for those keys. Keys present only in the parsed data stay in the map.
            try {
                defaultCustomData.putAll(vellevia.getDefaultCustomData());
            } catch (Exception ex) {
                // Reached only if putting the vellevia defaults again itself throws. The failure
                // is reported with the vellevia id, and the constructor still completes.
                BugHandler.sendExceptionMessage("Even the default customer data cannot be converting to JSON", "Gipht Id:" + vellevia.getId(), ex);
            }
        }
    }

    /**
     * Parses the whole string before any put, so malformed JSON leaves the map unchanged. A
     * getString failure part way through keeps the keys already copied. Matching keys overwrite:
     * {"n":"B"} over an existing n of A leaves B.
     */
    public void updateCustomizationData(String customizationData) throws Exception {
        final JSONObject customerDataJSON = new JSONObject(customizationData);
        final Iterator<String> iter = customerDataJSON.keys();
        while (iter.hasNext()) {
            final String key = iter.next();
            defaultCustomData.put(key, customerDataJSON.getString(key));
        }
    }


    /**
     * Returns the transaction given on construction, may be null.
     */
    public ConversationRow getTransaction() {
        return transaction;
    }

    public int getVelleviaId() {
        return velleviaId;
    }
    public boolean isPreview() {
        return isPreview;
    }

    public String getCard() {
        return card;
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    public List<CustomizationDataEntry> getCustomizationData() {
        return customizationData;
    }

    /**
     * Returns the live map, so later updateCustomizationData changes show up in it and changes
     * made by callers land in this object.
     */
    public Map<String, String> getDefaultCustomData() {
        return defaultCustomData;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getPostPlaybackAction() {
        return postPlaybackAction;
    }

    @Override
    public String toString() {
        // Prints the id only; id 42 gives #42.
        return "#" + velleviaId;
    }
}
