/*
 * Defines non-cash payment types for the CARD and NON_CASH groups, plus settings for particular
 * payment systems. The constructors that take a payment system check the group through init(),
 * cache the system's name in cardTypeName, mark the type combinable and turn on cheque printing
 * only for CARD, then save. The four-argument constructor skips all of that, including the save.
 * isFiscalType() combines the group, the print flag and a fixed list of non-fiscal system names.
 * Setters place each assignment between updating() and update().
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;
import resto.front.card.DiscountCardType;
import resto.localization.LocalizedMessages;
import resto.utils.Exceptions;

/**
 * Non-cash payment type: bank cards (CARD group) or other non-cash payment systems (NON_CASH group).
 */
@DataClass
public class NonCashPaymentType extends PaymentType {
    /**
     * Payment systems whose payments do not count as fiscal even when a cheque is printed.
     * isFiscalType() looks cardTypeName up in this set.
     */
    private static final Set<String> NON_FISCAL_PAYMENT_TYPE_NAMES = Sets.newHashSet(PaymentSystemNames.HOIST.getName(),
            PaymentSystemNames.LUCKY_TICKET.getName(),
            PaymentSystemNames.EDELWEISS.getName(),
            PaymentSystemNames.EPITOME.getName(),
            PaymentSystemNames.PETROL_PLUS.getName());

    @Updatable
    @Nullable
    private PaymentSystem paymentSystem;

    /**
     * Copy of paymentSystem's name, refreshed only when a non-null system is assigned. It
     * therefore keeps the last name after paymentSystem is set to null, and getPaymentSystemName()
     * falls back to it.
     */
    @Updatable
    @DefaultNull
    private String cardTypeName;

    @Updatable
    @DefaultNull
    BigDecimal nominal;

    @Updatable
    @DefaultNull
    Account revenueAccount;


    /**
     * Initializers on these fields repeat their annotation defaults, so an instance built in code
     * and one read with defaults start out equal.
     */
    @Updatable
    @DefaultNumber(2)
    private int checksNumber = 2;

    @Updatable
    @DefaultBool(true)
    private boolean showSignatureConfirmation = true;

    @Updatable
    @DefaultBool(true)
    private boolean printErrorMessages = true;

    @Updatable
    @DefaultNumber(1)
    private int epitomeDefualtNumber = 1;

    @Updatable
    @DefaultNumber(21)
    private int epitomeOutletNumber = 21;

    @Updatable
    @DefaultNull
    private Map<Guid, BigDecimal> epitomeCategoryMapping = new HashMap<Guid, BigDecimal>();

    @Updatable
    @DefaultBool(false)
    private boolean epitomePrepaidOnly = false;

    @Updatable
    @DefaultNumber(21)
    private int edelweissDepartmentCode = 21;

    @Updatable
    @DefaultBool(true)
    private boolean hoistCanEditRoomNumber = true;

    @Updatable
    @DefaultBool(false)
    private boolean proccessAsDiscount = false;

    @Updatable
    @DefaultBool(false)
    private boolean fiscalizeAsDiscount = false;

    @Updatable
    @DefaultBool(false)
    private boolean fiscalizeZeroBill = false;

    @Updatable
    @DefaultNull
    @Nullable
    private DiscountCardType replaceDiscount;

    /**
     * Разрешить показывать сдачу при такой оплате
     */
    @Updatable
    @DefaultBool(false)
    private boolean canDisplayChange = false;


    @ConstructorWithoutArgs(publicInSharp = true)
    protected NonCashPaymentType() {
    }

    /**
     * @param id            идентификатор нового типа оплаты
     * @param resourceId    локализованное название типа оплаты
     * @param paymentSystem платёжная система, например "visa", "mastercard"
     * @param paymentGroup  группа оплаты: либо CARD (оплата банковской картой), либо NON_CASH (прочая безналичная оплата)
     * @param paymentMethod метод обработки платежа
     */
    public NonCashPaymentType(@NotNull Guid id, @NotNull LocalizedMessages resourceId, @Nullable PaymentSystem paymentSystem, @NotNull PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
        // init() runs before save(), so an invalid group throws and the instance is never saved.
        super(id, resourceId, paymentGroup, paymentMethod);
        init(paymentSystem, paymentGroup);
        this.save();
    }

    /**
     * @param id            идентификатор нового типа оплаты
     * @param name          название типа оплаты
     * @param paymentSystem платёжная система, например "visa", "mastercard"
     * @param paymentGroup  группа оплаты: либо CARD (оплата банковской картой), либо NON_CASH (прочая безналичная оплата)
     * @param paymentMethod метод обработки платежа
     */
    public NonCashPaymentType(@NotNull Guid id, @NotNull String name, @Nullable PaymentSystem paymentSystem, @NotNull PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
        super(id, name, paymentGroup, paymentMethod);
        init(paymentSystem, paymentGroup);
        this.save();
    }

    /**
     * Example: CARD leaves printCheque true and NON_CASH leaves it false; both are made
     * combinable. Any other group throws IllegalArgumentException before any field is changed.
     */
    private void init(@Nullable PaymentSystem paymentSystem, @NotNull PaymentGroup paymentGroup) {
        if (paymentGroup == PaymentGroup.CARD || paymentGroup == PaymentGroup.NON_CASH) {
            this.paymentSystem = paymentSystem;
            updateCardTypeName();
            setCombinable(true);
            // Карты всегда для пробивки в любом режиме; безналичка для пробивки или нет
            setPrintCheque(paymentGroup == PaymentGroup.CARD);
        } else {
            throw Exceptions.illegalArgument("Invalid payment group: %s", paymentGroup);
        }
    }

    /**
     * @param id            идентификатор нового типа оплаты
     * @param name          название типа оплаты
     * @param paymentGroup  группа оплаты
     * @param paymentMethod метод обработки платежа
     */
    public NonCashPaymentType(@NotNull Guid id, @NotNull String name, @NotNull PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
        // Performs no group check and does not call init() or save(). cardTypeName stays null, and
        // the combinable and print-cheque flags keep whatever the superclass constructor left.
        super(id, name, paymentGroup, paymentMethod);
        this.paymentSystem = null;
    }

    /**
     * Always looks up the predefined non-cash PaymentMethod by its fixed id through the
     * EntityManager; no field of this instance is used.
     */
    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_NONCASH.getId());
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return super.getDepartments();
    }

    @Nullable
    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    /**
     * Refreshes cardTypeName, but assigning null leaves the previous name in place.
     */
    public void setPaymentSystem(@Nullable PaymentSystem paymentSystem) {
        updating();
        this.paymentSystem = paymentSystem;
        updateCardTypeName();
        update();
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.CARD;
    }

    /**
     * Example: any CARD-group type is fiscal. A NON_CASH type printing cheques whose cardTypeName
     * is not in NON_FISCAL_PAYMENT_TYPE_NAMES is fiscal. If its name is
     * PaymentSystemNames.LUCKY_TICKET's, it is not. A NON_CASH type that does not print cheques is
     * never fiscal. A null cardTypeName is not found in the HashSet, so it counts as fiscal when
     * printing.
     */
    @Override
    public boolean isFiscalType() {
        return getPaymentGroup() == PaymentGroup.CARD || (isPrintCheque() && !NON_FISCAL_PAYMENT_TYPE_NAMES.contains(cardTypeName));
    }

    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    /**
     * Every non-cash payment of this type can be cancelled.
     */
    @Override
    public boolean isCancelable() {
        return true;
    }

    private void updateCardTypeName() {
        if (this.paymentSystem != null) {
            this.cardTypeName = this.paymentSystem.getName();
        }
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    /**
     * Prefers the current payment system's name. Without a system, it returns the cached
     * cardTypeName, which may be null for instances built by the four-argument constructor.
     */
    public String getPaymentSystemName() {
        if (this.paymentSystem != null)
            return this.paymentSystem.getName();
        else
            return cardTypeName;
    }

    public BigDecimal getNominal() {
        return nominal;
    }

    public void setNominal(BigDecimal nominal) {
        updating();
        this.nominal = nominal;
        update();
    }

    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(Account revenueAccount) {
        updating();
        this.revenueAccount = revenueAccount;
        update();
    }

    public int getChecksNumber() {
        return checksNumber;
    }

    public void setChecksNumber(int checksNumber) {
        updating();
        this.checksNumber = checksNumber;
        update();
    }

    public boolean isShowSignatureConfirmation() {
        return showSignatureConfirmation;
    }

    public boolean isPrintErrorMessages() {
        return printErrorMessages;
    }

    public void setPrintErrorMessages(boolean printErrorMessages) {
        updating();
        this.printErrorMessages = printErrorMessages;
        update();
    }

    public boolean isEpitomePrepaidOnly() {
        return epitomePrepaidOnly;
    }

    public void setEpitomePrepaidOnly(boolean epitomePrepaidOnly) {
        updating();
        this.epitomePrepaidOnly = epitomePrepaidOnly;
        update();
    }

    /**
     * Returns the stored map object itself, so entries a caller changes through it are not
     * bracketed by updating() and update().
     */
    public Map<Guid, BigDecimal> getEpitomeCategoryMapping() {
        return epitomeCategoryMapping;
    }

    /**
     * Replaces the whole map reference; the new map is stored without a copy.
     */
    public void setEpitomCategoryMapping(Map<Guid, BigDecimal> epitomeCategoryMapping) {
        updating();
        this.epitomeCategoryMapping = epitomeCategoryMapping;
        update();
    }

    public int getEpitomeDefualtNumber() {
        return epitomeDefualtNumber;
    }

    public void setEpitomeDefualtNumber(int epitomeDefualtNumber) {
        updating();
        this.epitomeDefualtNumber = epitomeDefualtNumber;
        update();
    }

    public int getEpitomeOutletNumber() {
        return epitomeOutletNumber;

    }

    public void setEpitomeOutletNumber(int epitomeOutletNumber) {
        updating();
        this.epitomeOutletNumber = epitomeOutletNumber;
        update();
    }

    public int getEdelweissDepartmentCode() {
        return edelweissDepartmentCode;
    }

    public void setEdelweissDepartmentCode(int edelweissDepartmentCode) {
        updating();
        this.edelweissDepartmentCode = edelweissDepartmentCode;
        update();
    }


    /**
     * Returns the flag backing the room-number editing option; it defaults to true.
     */
    public boolean getHoistCanEditRoomNumber() {
        return hoistCanEditRoomNumber;
    }

    public void setHoistCanEditRoomNumber(boolean hoistCanEditRoomNumber) {
        updating();
        this.hoistCanEditRoomNumber = hoistCanEditRoomNumber;
        update();
    }

    public boolean isProccessAsDiscount() {
        return proccessAsDiscount;
    }

    /**
     * Stored only; nothing here changes how payments are processed when it is set.
     */
    public void setProccessAsDiscount(boolean proccessAsDiscount) {
        updating();
        this.proccessAsDiscount = proccessAsDiscount;
        update();
    }

    /**
     * Фискализировать оплату как скидку на кассе.
     */
    public boolean isFiscalizeAsDiscount() {
        return fiscalizeAsDiscount;
    }

    /**
     * Фискализировать оплату как скидку на кассе.
     */
    public void setFiscalizeAsDiscount(boolean fiscalizeAsDiscount) {
        updating();
        this.fiscalizeAsDiscount = fiscalizeAsDiscount;
        update();
    }

    /**
     * Добавить позицию на нулевую сумму по оплате этим способом.
     */
    public boolean isFiscalizeZeroBill() {
        return fiscalizeZeroBill;
    }

    /**
     * Добавить позицию на нулевую сумму по оплате этим способом.
     */
    public void setFiscalizeZeroBill(boolean fiscalizeZeroBill) {
        updating();
        this.fiscalizeZeroBill = fiscalizeZeroBill;
        update();
    }

    @Nullable
    public DiscountCardType getReplaceDiscount() {
        return replaceDiscount;
    }

    /**
     * Null is allowed and means no discount card type is attached.
     */
    public void setReplaceDiscount(@Nullable DiscountCardType replaceDiscount) {
        updating();
        this.replaceDiscount = replaceDiscount;
        update();
    }

    /**
     * @return разрешить показывать сдачу при такой оплате
     */
    public boolean isCanDisplayChange() {
        return canDisplayChange;
    }

    /**
     * @param canDisplayChange разрешить показывать сдачу при такой оплате
     */
    public void setCanDisplayChange(boolean canDisplayChange) {
        // Defaults to false, so change is not shown for this payment type unless enabled here.
        updating();
        this.canDisplayChange = canDisplayChange;
        update();
    }

}
