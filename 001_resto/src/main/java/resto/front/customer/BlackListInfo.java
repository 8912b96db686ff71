/*
 * Holds an immutable embeddable blacklist flag with an optional reason text. It is stored as two
 * columns, and the reason column is limited to MAX_REASON_LENGTH characters. Two values are equal
 * when both the flag and the reason match.
 */
package resto.front.customer;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class BlackListInfo {

    /**
     * Sets the reason column length, and the constructor does not shorten longer reasons.
     */
    public static final int MAX_REASON_LENGTH = 500;

    @Column
    @DefaultBool(false)
    private final boolean inBlackList;

    @Column(length = MAX_REASON_LENGTH)
    @Nullable
    private final String blackListReason;

    @SuppressWarnings("UnusedDeclaration")
    protected BlackListInfo() {
        this.blackListReason = null;
        this.inBlackList = false;
    }

    public BlackListInfo(boolean inBlackList, @Nullable String blackListReason) {
        this.inBlackList = inBlackList;
        this.blackListReason = blackListReason;
    }

    public boolean isInBlackList() {
        return inBlackList;
    }

    @Nullable
    public String getBlackListReason() {
        return blackListReason;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlackListInfo that = (BlackListInfo) o;

        if (inBlackList != that.inBlackList) return false;
        // A null reason equals only another null reason, so a null reason and "" differ.
        if (blackListReason != null ? !blackListReason.equals(that.blackListReason) : that.blackListReason != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The flag contributes 1 or 0 before the reason hash is mixed in with 31.
        int result = (inBlackList ? 1 : 0);
        result = 31 * result + (blackListReason != null ? blackListReason.hashCode() : 0);
        return result;
    }

}
