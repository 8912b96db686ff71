/*
 * Key for grouping sums that pairs an account with an optional department and optional
 * counteragent, fixed after construction; two keys match only when all three parts are equal, and
 * two nulls count as equal.
 */
package resto.back.accounting.dao;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;

/** An account with a transaction's department and a side's counteragent, as a key of sums. */
public final class AccountDepartmentCounteragentKey {
    private final Account account;
    @Nullable
    private final DepartmentEntity department;
    @Nullable
    private final User counteragent;

    public AccountDepartmentCounteragentKey(Account account, @Nullable DepartmentEntity department, @Nullable User counteragent) {
        this.account = account;
        this.department = department;
        this.counteragent = counteragent;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and because the class is final no subclass can make equals
        // asymmetric.
        if (!(o instanceof AccountDepartmentCounteragentKey)) {
            return false;
        }
        AccountDepartmentCounteragentKey that = (AccountDepartmentCounteragentKey) o;
        return Objects.equals(account, that.account) && Objects.equals(department, that.department)
                && Objects.equals(counteragent, that.counteragent);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, so equal keys share a hash; null parts
        // hash without error.
        return Objects.hash(account, department, counteragent);
    }

    @Override
    public String toString() {
        return account + "/" + department + "/" + counteragent;
    }
}
