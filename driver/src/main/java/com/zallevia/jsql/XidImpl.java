package com.zallevia.jsql;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A transaction branch identifier as recover() rebuilds it from the server's list: format id,
 * global transaction id and branch qualifier. Two Xids are equal when all three are.
 */
class XidImpl implements Xid {
    private final int formatId;
    private final byte[] gid;
    private final byte[] bid;

    XidImpl(int formatId, byte[] gid, byte[] bid) {
        this.formatId = formatId;
        this.gid = gid;
        this.bid = bid;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return gid.clone();
    }

    public byte[] getBranchQualifier() {
        return bid.clone();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Xid))
            return false;
        Xid x = (Xid) o;
        return formatId == x.getFormatId() && Arrays.equals(gid, x.getGlobalTransactionId())
                && Arrays.equals(bid, x.getBranchQualifier());
    }

    public int hashCode() {
        return formatId ^ Arrays.hashCode(gid) ^ Arrays.hashCode(bid);
    }
}
