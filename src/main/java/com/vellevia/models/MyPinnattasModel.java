/*
 * Groups a flat list of conversation rows into per-thread summaries and keeps them in a sorted set
 * for lookup. The constructor buckets rows by thread id into TreeSets, then builds one ThreadModel
 * per bucket. Each ThreadModel scans its rows once to count unread rows and find the newest sent,
 * received and overall timestamps. Threads order newest received first, with thread id breaking
 * ties, and iterating getThreads walks that order. The emoticons response and the creation time
 * are carried alongside, so callers can read them and the model's age.
 */
package com.vellevia.models;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MyPinnattasModel implements Cacheable {

    public static class ThreadModel implements Comparable<ThreadModel> {
        private final String threadId;
        private final LightContact contact;
        private final int countUnreadComments;
        private final int countUnreadPinnattas;
        private final Date latestReceived;
        private final Date latestSent;
        private final Date latestDate;
        /**
         * Ordered by ConversationRow's own comparison; a row comparing equal to one already
         * present was dropped when the set was filled.
         */
        private final TreeSet<ConversationRow> transactions;

        public ThreadModel(String threadId, TreeSet<ConversationRow> transactions) {
            super();
            this.threadId = threadId;
            // Takes the contact from the first row in the set's order. An empty set would throw
            // NoSuchElementException here, but the outer constructor always passes buckets holding
            // at least one row.
            this.contact = transactions.iterator().next().getOtherUser();

            int _countUnreadComments = 0;
            int _countUnreadPinnattas = 0;
            // Timestamps start at 0, so a thread with no incoming rows gets latestReceived at the
            // epoch, new Date(0). Likewise, a thread with no outgoing rows gets latestSent at 0.
            long _latestDate = 0;
            long _latestReceived = 0;
            long _latestSent = 0;
            for (ConversationRow transaction : transactions) {
                if (transaction.isUnread()) {
                    _countUnreadPinnattas++;
                }
                long sent = transaction.getSentDate().getTime();
                _latestDate = Math.max(_latestDate, sent);
                // Each row counts toward latestDate and toward exactly one of latestReceived or
                // latestSent. For example, an incoming row at 1000 and an outgoing row at 3000
                // give received 1000, sent 3000 and latest 3000.
                if (transaction.isIncoming()) {
                    _latestReceived = Math.max(_latestReceived, sent);
                } else {
                    _latestSent = Math.max(_latestSent, sent);
                }
            }

            countUnreadComments = _countUnreadComments;
            countUnreadPinnattas = _countUnreadPinnattas;
            latestReceived = new Date(_latestReceived);
            latestSent = new Date(_latestSent);
            latestDate = new Date(_latestDate);
            this.transactions = transactions;
        }

        public TreeSet<ConversationRow> getTransactions() {
            return transactions;
        }

        public String getThreadId() {
            return threadId;
        }

        public LightContact getContact() {
            return contact;
        }

        public int getCountUnreadComments() {
            return countUnreadComments;
        }

        public int getCountUnreadPinnattas() {
            return countUnreadPinnattas;
        }

        public Date getLatestReceived() {
            return latestReceived;
        }

        public Date getLatestDate() {
            return latestDate;
        }

        public Date getLatestSent() {
            return latestSent;
        }

        @Override
        public int compareTo(ThreadModel another) {
            // Sorts by latest received time, descending: compare negates Date.compareTo, so 3000
            // against 1000 yields -1 and the 3000 thread comes first. Equal times fall back to
            // ascending thread id, so two distinct threads never compare as 0 and neither is lost
            // from the outer TreeSet.
            int comp = compare(latestReceived, another.latestReceived);
            if (comp == 0) {
                comp = threadId.compareTo(another.threadId);
            }
            return comp;
        }

        /**
         * Descending comparison that tolerates nulls: a null date sorts before a non-null one, and
         * two nulls are equal.
         */
        private int compare(Date date, Date other) {
            return (date == null ? (other == null ? 0 : -1) : ( other == null ? 1 : -date.compareTo(other)));
        }

        /**
         * True when either unread counter is positive.
         */
        public boolean hasUnread() {
            return getCountUnreadComments() > 0 || getCountUnreadPinnattas() > 0;
        }

    }

    /**
     * Sorted by ThreadModel.compareTo; getThreads returns this live set.
     */
    private final TreeSet<ThreadModel> threads = new TreeSet<ThreadModel>();
    private final long creationTimestamp = System.currentTimeMillis();
    private final GetEmoticonsResponse emoticons;

    public MyPinnattasModel(List<ConversationRow> transactions, GetEmoticonsResponse emoticons) {
        this.emoticons = emoticons;
        // Buckets rows by thread id; a null list leaves the map, and so the thread set, empty.
        HashMap<String, TreeSet<ConversationRow>> transactionsByThread = new HashMap<String, TreeSet<ConversationRow>>();
        if (transactions != null) {
            for (ConversationRow transaction : transactions) {
                if (!transactionsByThread.containsKey(transaction.getThreadId())) {
                    transactionsByThread.put(transaction.getThreadId(), new TreeSet<ConversationRow>());
                }
                transactionsByThread.get(transaction.getThreadId()).add(transaction);
            }
        }

        for (Map.Entry<String, TreeSet<ConversationRow>> entry : transactionsByThread.entrySet()) {
            threads.add(new ThreadModel(entry.getKey(), entry.getValue()));
        }
    }

    public GetEmoticonsResponse getEmoticons() {
        return emoticons;
    }

    /**
     * Milliseconds elapsed since this model was constructed.
     */
    public long getAge() {
        return System.currentTimeMillis() - creationTimestamp;
    }

    public TreeSet<ThreadModel> getThreads() {
        return threads;
    }

    /**
     * Linear scan in sort order; returns null when no thread has that id.
     */
    public ThreadModel getThread(String threadId) {
        for (ThreadModel model : getThreads()) {
            if (model.getThreadId().equals(threadId)) {
                return model;
            }
        }
        return null;
    }
}
