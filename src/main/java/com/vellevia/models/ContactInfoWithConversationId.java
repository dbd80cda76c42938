/*
 * Pairs a contact with the id and status of a related conversation, and orders pairs by their
 * contact alone.
 */
package com.vellevia.models;

public class ContactInfoWithConversationId implements  Comparable<ContactInfoWithConversationId>{
    final ContactInfo contactInfo;
    final String relatedConversationId;
    final String relatedConversationStatus;

    public ContactInfoWithConversationId(ContactInfo contactInfo, String relatedConversationId, String relatedConversationStatus) {
        super();
        this.contactInfo = contactInfo;
        this.relatedConversationId = relatedConversationId;
        this.relatedConversationStatus = relatedConversationStatus;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public String getRelatedConversationId() {
        return relatedConversationId;
    }

    public String getRelatedConversationStatus() {
        return relatedConversationStatus;
    }

    @Override
    public int compareTo(ContactInfoWithConversationId another) {
        // Contacts that are equal (same class and network id) return 0 directly. Every other pair
        // falls through to ContactInfo.compareTo, so the conversation id and status never affect
        // the order.
        return this.contactInfo != null && this.contactInfo.equals(another.getContactInfo()) ? 0 :this.contactInfo.compareTo(another.getContactInfo() );
    }


}
