/*
 * Pairs an account with an optional counteragent as a value key, equal by both parts, for looking
 * up counteragent balances in hash maps.
 */
package resto.back.reports;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;

/** An account with a counteragent (null: none): the key of counteragent balances. */
@DataClass
public final class AccountCounteragentPair {
    private final Account account;
    @Nullable
    private final User counteragent;

    /**
     * Only the data-class machinery uses this constructor; it leaves both parts null.
     */
    @ConstructorWithoutArgs
    private AccountCounteragentPair() {
        account = null;
        counteragent = null;
    }

    public AccountCounteragentPair(@NotNull Account account, @Nullable User counteragent) {
        this.account = account;
        this.counteragent = counteragent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so this instanceof test keeps equals symmetric.
        if (!(o instanceof AccountCounteragentPair)) {
            return false;
        }
        AccountCounteragentPair that = (AccountCounteragentPair) o;
        // Two pairs with no counteragent are equal when their accounts are equal, because
        // Objects.equals treats two nulls as equal.
        return Objects.equals(account, that.account) && Objects.equals(counteragent, that.counteragent);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs land in the same bucket.
        return Objects.hash(account, counteragent);
    }

    @Override
    public String toString() {
        // A pair with no counteragent prints as the account followed by "/null".
        return account + "/" + counteragent;
    }
}
