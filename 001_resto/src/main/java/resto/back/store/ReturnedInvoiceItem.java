/*
 * Line of a returned invoice that adds an optional producer and an optional income price to the
 * common invoice item. ReturnedInvoice reads the income price when its storeCostAffected flag is
 * set, and a null income price then aborts the writeoff. Both public constructors run through the
 * longer one.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;

/**
 * Элемент возвратной расходной накладной.
 */
@Access(AccessType.FIELD)
@Entity
public class ReturnedInvoiceItem extends AbstractInvoiceItem<ReturnedInvoice> implements WithProducer {

  /** Производитель. */
  @DefaultNull
  @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
  @Nullable
  private User producer;

  /** Цена оприходования. */
  @DefaultNull
  @Nullable
  private BigDecimal incomePrice;

  /**
   * Used for persistence. producer and incomePrice stay null until loaded.
   */
  @ConstructorWithoutArgs(publicInSharp = true)
  protected ReturnedInvoiceItem() {
  }

  public ReturnedInvoiceItem(
    int num,
    Product product,
    Store store,
    BigDecimal price,
    BigDecimal amount,
    BigDecimal sum,
    MeasureUnit priceUnit,
    MeasureUnit amountUnit,
    ReturnedInvoice invoice,
    @Nullable Product supplierProduct
  ) {
    // Same as the longer constructor with a null sourceId.
    this(num, product, store,
         price, amount, sum, priceUnit, amountUnit,
         null,
         invoice, supplierProduct);
  }

  public ReturnedInvoiceItem(
      int num,
      Product product,
      Store store,
      BigDecimal price,
      BigDecimal amount,
      BigDecimal sum,
      MeasureUnit priceUnit,
      MeasureUnit amountUnit,
      @Nullable Guid sourceId,
      ReturnedInvoice invoice,
      @Nullable Product supplierProduct
  ) {
    super(num, product, store, price, amount, sum, priceUnit, amountUnit, sourceId, invoice);
    this.setSupplierProduct(supplierProduct);
    // Runs last, after the superclass has stored price, amount and sum and the supplier product is
    // set.
    this.recomputeAndUpdatePriceWithoutNds();
  }

  @Nullable
  @Override
  public User getProducer() {
    return producer;
  }

  @Override
  public void setProducer(@Nullable User producer) {
    this.producer = producer;
  }

  /**
   * Цена оприходования. Используется для суммы списания, если у накладной установлен признак storeCostAffected.
   */
  @Nullable
  public BigDecimal getIncomePrice() {
    return incomePrice;
  }

  /**
   * No check is made here. Leaving this null makes a storeCostAffected invoice throw when the item
   * is written off.
   */
  public void setIncomePrice(@Nullable BigDecimal incomePrice) {
    this.incomePrice = incomePrice;
  }
}
