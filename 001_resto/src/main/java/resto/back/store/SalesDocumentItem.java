/*
 * Line of a sales document that adds a split-VAT flag and five embedded local tax slots to the
 * assembly writeoff outgoing item. The constructor hands everything except the discount to the
 * superclass, then applies the discount through setDiscountSum. The tax slots are independent
 * nullable fields exposed through the WithLocalTaxInfo accessors, and this class neither computes
 * nor checks them.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Позиция 'расходной' (продажной) накладной.
 *
 */

@Entity
@Access(AccessType.FIELD)
public class SalesDocumentItem extends AbstractAssemblyWriteoffOutgoingItem<SalesDocument> implements WithSplitVat, WithLocalTaxInfo {

  /** Признак НДС, начисляемого отдельно */
  @DefaultBool(false)
  private boolean splitVat;

  /** Информация о локальном налоге 1 */
  @Embedded
  @DefaultNull
  @Nullable
  private LocalTaxInfo localTaxInfo1;

  /** Информация о локальном налоге 2 */
  @Embedded
  @DefaultNull
  @Nullable
  private LocalTaxInfo localTaxInfo2;

  /** Информация о локальном налоге 3 */
  @Embedded
  @DefaultNull
  @Nullable
  private LocalTaxInfo localTaxInfo3;

  /** Информация о локальном налоге 4 */
  @Embedded
  @DefaultNull
  @Nullable
  private LocalTaxInfo localTaxInfo4;

  /** Информация о локальном налоге 5 */
  @Embedded
  @DefaultNull
  @Nullable
  private LocalTaxInfo localTaxInfo5;

  /**
   * Used for persistence. splitVat is false and all five tax slots are null until loaded.
   */
  protected SalesDocumentItem() {
  }

  public SalesDocumentItem(
      SalesDocument invoice,
      int num,
      Product product,
      @Nullable ProductSize size,
      @NotNull BigDecimal amountFactor,
      Store store,
      @NotNull BigDecimal price,
      @NotNull BigDecimal amount,
      BigDecimal sum,
      BigDecimal discountSum,
      MeasureUnit priceUnit,
      MeasureUnit amountUnit,
      @Nullable Guid sourceId
  ) {
    // The invoice is the first argument here but the last one passed to the superclass.
    // discountSum is not passed to the superclass.
    super(num, product, size, amountFactor, store, price, amount, sum, priceUnit, amountUnit, sourceId, invoice);

    // The discount is set after the superclass constructor, because that constructor takes no
    // discount argument.
    setDiscountSum(discountSum);

  }

  @Override
  public boolean isSplitVat() {
    return splitVat;
  }

  /**
   * Plain setter, with no recalculation of sums.
   */
  public void setSplitVat(boolean splitVat) {
    this.splitVat = splitVat;
  }

  @Nullable
  @Override
  public LocalTaxInfo getLocalTaxInfo1() {
    // All five slots behave alike: each getter returns its field as stored, null included.
    return localTaxInfo1;
  }

  @Override
  public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
    // Each setter replaces the whole embedded object for its slot, and null is allowed.
    this.localTaxInfo1 = localTaxInfo1;
  }

  @Nullable
  @Override
  public LocalTaxInfo getLocalTaxInfo2() {
    return localTaxInfo2;
  }

  @Override
  public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
    this.localTaxInfo2 = localTaxInfo2;
  }

  @Nullable
  @Override
  public LocalTaxInfo getLocalTaxInfo3() {
    return localTaxInfo3;
  }

  @Override
  public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
    this.localTaxInfo3 = localTaxInfo3;
  }

  @Nullable
  @Override
  public LocalTaxInfo getLocalTaxInfo4() {
    return localTaxInfo4;
  }

  @Override
  public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
    this.localTaxInfo4 = localTaxInfo4;
  }

  @Nullable
  @Override
  public LocalTaxInfo getLocalTaxInfo5() {
    return localTaxInfo5;
  }

  @Override
  public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
    this.localTaxInfo5 = localTaxInfo5;
  }
}
