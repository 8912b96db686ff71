/*
 * Aggregation strategy whose grouping columns and summed value are chosen at run time.
 * appendProjections adds one group-by column per GroupField in list order, then the sum. add()
 * reads the row back through the same properties to build a GroupKey. Both steps must see the same
 * groupFields and the same side, or the row lookups miss.
 */
package resto.back.accounting.aggregation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransaction.Part;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.utils.collect.AmountMap;

/** Sums of the chosen value by the chosen fields. */
public class CustomGroupedTransactionAggregationStrategy<TValue> extends TransactionAggregationStrategy<AmountMap<GroupKey, TValue>> {
    private final ValueField valueField;
    private final List<GroupField> groupFields;

    public CustomGroupedTransactionAggregationStrategy(ValueField valueField, Collection<GroupField> groupFields) {
        this.valueField = valueField;
        // Copied, so later changes to the caller's collection cannot make add() read columns that
        // were never projected.
        this.groupFields = new ArrayList<>(groupFields);
    }

    // Both value fields sum to BigDecimal.
    @SuppressWarnings("unchecked")
    @Override
    public AmountMap<GroupKey, TValue> newResult() {
        // The double cast only relabels the map's value type; callers must use TValue as
        // BigDecimal, since add() casts a BigDecimal to it.
        return (AmountMap<GroupKey, TValue>) (AmountMap<?, ?>) AmountMap.<GroupKey>newInstance();
    }

    @Override
    public void appendProjections(ProjectionBuilder builder, Part side) {
        boolean from = side == AccountingTransaction.FROM;
        groupFields.forEach(field -> builder.append(field.getProperty(from).typedGroupValue()));
        builder.append(valueField.getProperty(side).typedSum());
    }

    @SuppressWarnings("unchecked")
    @Override
    public AmountMap<GroupKey, TValue> add(AmountMap<GroupKey, TValue> result, CriteriaResult row, Part side, boolean from) {
        // LinkedHashMap keeps the fields in groupFields order; GroupKey equality compares the
        // field-to-value pairs.
        Map<GroupField, Object> key = new LinkedHashMap<>();
        groupFields.forEach(field -> key.put(field, row.get(field.getProperty(from).typedGroupValue())));
        // value() negates from-side rows, so the to-side and from-side rows of one group net out
        // as to minus from.
        BigDecimal value = value(row, valueField.getProperty(side), from);
        result.add(new GroupKey(key), (TValue) value);
        return result;
    }
}
