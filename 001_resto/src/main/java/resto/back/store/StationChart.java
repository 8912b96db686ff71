/*
 * Station chart for one assembled product. It holds a list of component items and a total amount,
 * and gives its own list to the superclass as the modifiable list. Construction dates it
 * DateUtils.MIN_DATE and starts with an empty list.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.CachedEntityWithItems;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * Карта станции: позиции продуктов и количество для указанного продукта.
 */
@DataClass
public class StationChart extends AbstractProductChart<StationChartItem> implements CachedEntityWithItems {

  @NotNull
  @org.jetbrains.annotations.NotNull
  protected List<StationChartItem> items;

  @NotNull
  @org.jetbrains.annotations.NotNull
  protected BigDecimal amount;

  /**
   * Used by data handling. items and amount stay null until filled.
   */
  protected StationChart() {
  }

  public StationChart(Product productAssemblyFor, @org.jetbrains.annotations.NotNull BigDecimal amount) {
    super(DateUtils.MIN_DATE, productAssemblyFor);
    this.amount = amount;
    this.items = new ArrayList<>();
  }

  public int getItemsCount() {
    return CollectionsUtil.tryGetSize(items);
  }

  @Override
  public StationChartItem addItem(Product product, BigDecimal amount) {
    // The parameter amount shadows the field and is passed for three item arguments. The index is
    // the current item count, so the first item gets 0. The superclass addItem then stores it.
    StationChartItem ret = new StationChartItem(product, amount, amount, amount, getItems().size());
    addItem(ret);
    return ret;
  }

  @Override
  protected List<StationChartItem> getModifiableItems() {
    // Returns the live list, so changes the superclass makes land in this object.
    return items;
  }

  @org.jetbrains.annotations.NotNull
  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
    this.amount = amount;
  }
}
