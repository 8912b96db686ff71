/*
 * Bundles the register records of one account with its start balance, the sum of the records and
 * whether the list may be edited, all fixed in the constructor.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AccountRecordList {
    private Account account;
    private @NotNull
    @org.jetbrains.annotations.NotNull
    List<AccountRegisterRecord> records;
    private BigDecimal startBalance;
    private BigDecimal sumTotal;
    private boolean editable;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountRecordList() {
    }

    public AccountRecordList(Account account,
            @org.jetbrains.annotations.NotNull Collection<AccountRegisterRecord> records,
            BigDecimal startBalance) {
        this.account = account;
        // The records are copied into a new list, so later changes to the passed collection do not
        // reach this object; getRecords returns that list itself.
        this.records = new ArrayList<>(records);
        this.startBalance = startBalance;
        // False when account is null, otherwise the account's customTransactionsAllowed flag at
        // construction time.
        this.editable = account != null && account.isCustomTransactionsAllowed();
        this.sumTotal = BigDecimal.ZERO;
        // sumTotal adds record sums only and leaves startBalance out. Records with sums 10 and -3
        // give 7, and an empty collection gives zero.
        for (AccountRegisterRecord record : records)
            sumTotal = sumTotal.add(record.getSum());
    }

    public @org.jetbrains.annotations.NotNull
    List<AccountRegisterRecord> getRecords() {
        return records;
    }

    public Account getAccount() {
        return account;
    }

    public BigDecimal getStartBalance() {
        return startBalance;
    }

    public BigDecimal getSumTotal() {
        return sumTotal;
    }

    public boolean isEditable() {
        return editable;
    }

}
