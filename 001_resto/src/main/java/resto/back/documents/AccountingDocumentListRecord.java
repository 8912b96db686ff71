/*
 * A row in a list of accounting documents, holding the counteragent, the source and target stores,
 * the payment and due dates, three decimal totals and the stores the document is assigned to. The
 * decimal setters pass values through DecimalUtils.guardNulls, and the date setters pass them
 * through DateUtils.copyDate. Two helpers fill fields from document items:
 * setDocumentSummaryFromItems builds the summary text from item product names, and
 * setStoreInfoFromItems builds the assigned store list from invoice items.
 */
package resto.back.documents;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractInvoiceItem;
import resto.back.store.ProductDocumentItem;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class AccountingDocumentListRecord extends AbstractDocumentListRecord {
    /**
     * Получаемый/получатель
     */
    private User counteragent;

    @Nullable
    private Store storeFrom;
    @Nullable
    private Store storeTo;

    @DefaultNull
    @Nullable
    private Date paymentDate;
    
    @DefaultNull
    @Nullable
    private Date dueDate;

    /**
     * The totals start at BigDecimal.ZERO, so their NotNull getters have a value even before any
     * setter runs.
     */
    @NotNull
    private BigDecimal amount = BigDecimal.ZERO;
    @NotNull
    private BigDecimal sumWithoutNds = BigDecimal.ZERO;
    @NotNull
    private BigDecimal sum = BigDecimal.ZERO;

    /**
     * Список складов, к которым привязан документ
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private List<Store> assignedStores = new ArrayList<Store>();

    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(User counteragent) {
        this.counteragent = counteragent;
    }

    /**
     * Сумма документа
     */
    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = DecimalUtils.guardNulls(sum);
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = DecimalUtils.guardNulls(amount);
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(@Nullable Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(@Nullable Store storeTo) {
        this.storeTo = storeTo;
    }

    /**
     * setDocumentSummary is inherited from AbstractDocumentListRecord, so this only computes the
     * text that the parent stores.
     */
    public void setDocumentSummaryFromItems(List<? extends ProductDocumentItem> items) {
        setDocumentSummary(getItemsSummary(items));
    }

    protected static String getItemsSummary(List<? extends ProductDocumentItem> items) {
        // Lists.newArrayList makes a new list, so sorting it leaves the caller's item order
        // unchanged.
        List<ProductDocumentItem> sortedItems = Lists.newArrayList(items);
        Collections.sort(sortedItems, DocumentItem.NUM_COMPARATOR);

        // Each item is mapped to its product and then to that product's name through a lazy Guava
        // view. The names go through CollectionsUtil.filterDuplicates in item-number order and are
        // joined with ", ".
        return Joiner.on(", ").join(
                CollectionsUtil.filterDuplicates(
                        Lists.transform(
                                sortedItems,
                                Functions.compose(LocalizableNamePersistedEntity.FUNCTION_NAME,
                                        ProductDocumentItem.FUNCTION_PRODUCT))));
    }

    public void setStoreInfoFromItems(List<? extends AbstractInvoiceItem> items) {
        List<Store> stores = CollectionsUtil.filterDuplicates(Lists.transform(items, AbstractInvoiceItem.FUNCTION_STORE));
        // Items whose store function yields null put a null into the list. List.remove(Object)
        // drops only the first null found, and it needs the list from filterDuplicates to be
        // modifiable.
        stores.remove(null);
        setStoreInfo(stores);
    }

    @NotNull
    public BigDecimal getSumWithoutNds() {
        return sumWithoutNds;
    }

    public void setSumWithoutNds(@Nullable BigDecimal sumWithoutNds) {
        this.sumWithoutNds = DecimalUtils.guardNulls(sumWithoutNds);
    }

    @NotNull
    public List<Store> getStoreInfo() {
        return assignedStores;
    }

    /**
     * The given list is stored by reference, so getStoreInfo returns that same object and later
     * changes to it show through.
     */
    public void setStoreInfo(@NotNull List<Store> assignedStores) {
        this.assignedStores = assignedStores;
    }

    @Nullable
    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(@Nullable Date paymentDate) {
        this.paymentDate = DateUtils.copyDate(paymentDate);
    }

    @Nullable
    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(@Nullable Date dueDate) {
        this.dueDate = DateUtils.copyDate(dueDate);
    }
}
