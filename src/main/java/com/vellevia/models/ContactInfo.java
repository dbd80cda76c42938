/*
 * Abstract contact entry keyed by a network id, also holding a type code, a usage count, a
 * database id and a mutable last-invited timestamp. Subclasses supply the type and network names.
 * Ordering ranks by usage count, then puts FacebookId and then Phone instances after other
 * classes, then compares ids. Equality and hashing use only the network id plus the exact class.
 */
package com.vellevia.models;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.development.DebugUtils;

abstract public class ContactInfo implements Comparable<ContactInfo> {

    final int type;

    final int timesUsed;

    final String networkId;
    final String friendDBId;
    /**
     * Stays 0 until setLastTimeInvited is called, and plays no part in ordering or equality.
     */
    long lastTimeInvited = 0;

  public ContactInfo(int type, String id, int timesUsed, String friendDBId) {
    this.type = type;
    this.networkId = id;
    this.timesUsed = timesUsed;
    this.friendDBId = friendDBId;
  }

  public String getFriendDBId() {
    return friendDBId;
  }

  public String getNetworkId() {
    return networkId;
  }

  public void setLastTimeInvited(long timestamp) {
    this.lastTimeInvited = timestamp;
  }

  public long getLastTimeInvited() {
    return this.lastTimeInvited;
  }

  abstract public String getType();
    abstract public String getNetwork();
    

    @Override
    public int compareTo(ContactInfo another) {
        // Matching ids return 0 first, so they tie even with different usage counts. Otherwise the
        // lower count sorts first: 2 versus 5 gives -3.
        if (networkId!=null && networkId.equals(another.networkId))
            return 0;
        else if (timesUsed != another.timesUsed)
            return timesUsed - another.timesUsed;
        else if (FacebookId.class.isInstance(this) && !FacebookId.class.isInstance(another))
            return 1;
        else if (!FacebookId.class.isInstance(this) && FacebookId.class.isInstance(another))
            return -1;
        else if (Phone.class.isInstance(this) && !Phone.class.isInstance(another))
            return 1;
        else if (!Phone.class.isInstance(this) && Phone.class.isInstance(another))
            return -1;
        else if (CommonUtils.isEmptyOrNull(networkId) && !CommonUtils.isEmptyOrNull(another.networkId)) {
            // Empty ids are not expected at this point. After the debug call, an empty id sorts
            // after a filled one.
            DebugUtils.throwIllegalStateInCaseOfDebug("IT CANNOT HAPPEN!!!!");
            return 1;
        } else if (!CommonUtils.isEmptyOrNull(networkId) && CommonUtils.isEmptyOrNull(another.networkId)) {
            DebugUtils.throwIllegalStateInCaseOfDebug("IT CANNOT HAPPEN!!!!");
            return -1;
        } else if (CommonUtils.isEmptyOrNull(networkId) && CommonUtils.isEmptyOrNull(another.networkId)) {
            DebugUtils.throwIllegalStateInCaseOfDebug("IT CANNOT HAPPEN!!!!");
            return 0;
        } else
            return networkId.compareTo(another.networkId);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only networkId feeds the hash. A null id hashes as 0, giving 31 * 1 + 0 = 31.
        result = prime * result + ((networkId == null) ? 0 : networkId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Instances of different classes are never equal, even with the same network id.
        if (getClass() != obj.getClass())
            return false;
        ContactInfo other = (ContactInfo) obj;
        if (networkId == null) {
            if (other.networkId != null)
                return false;
        } else if (!networkId.equals(other.networkId))
            return false;
        return true;
    }

}
