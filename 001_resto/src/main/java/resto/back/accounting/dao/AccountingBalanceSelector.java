package resto.back.accounting.dao;

import java.util.Date;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransaction.Part;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.index.IntervalCriteria;

/**
 * Balances and turnovers in the database: the transactions dated in an interval are grouped and
 * summed side by side, the {@code to} sides adding and the {@code from} sides subtracting.
 */
public final class AccountingBalanceSelector {
    private AccountingBalanceSelector() {
    }

    /**
     * @param specification the condition each side must meet to count; null: every side counts
     */
    public static <TResult> TResult selectTurnoverTotal(@NotNull IntervalCriteria<Date> interval,
            @NotNull TransactionAggregationStrategy<TResult> strategy,
            @Nullable AccountingTransactionSpecification specification) {
        return HibernateSession.execReadonly(() -> {
            TResult result = strategy.newResult();
            for (boolean from : new boolean[]{true, false}) {
                Part side = from ? AccountingTransaction.FROM : AccountingTransaction.TO;
                Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                        .add(AccountingTransaction.DATE.satisfies(interval));
                if (specification != null) {
                    criteria.add(specification.getCriterion(side.getAccount(), side.getCounteragent(), side.getProduct(), from));
                }
                ProjectionBuilder builder = new ProjectionBuilder();
                strategy.appendProjections(builder, side);
                for (CriteriaResult row : builder.buildAndList(criteria)) {
                    result = strategy.add(result, row, side, from);
                }
            }
            return result;
        });
    }
}
