/*
 * Holds one lucky-ticket points rule as a data class: a rule type, a numeric value whose stored
 * default is 0, and the product categories it covers. There are no setters, so values come only
 * from a constructor.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.back.store.ProductCategory;
import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public class LuckyTicketPointRule {
    
    private LuckyTicketRuleType type;
    private @DefaultNumber(0) BigDecimal value;
    private @NotNull @org.jetbrains.annotations.NotNull List<ProductCategory> categories;
    
    /**
     * Starts with an empty category list; type and value stay null.
     */
    public LuckyTicketPointRule() {
        categories = new ArrayList<>();
    }
    
    public LuckyTicketPointRule(LuckyTicketRuleType type, BigDecimal value,
        @org.jetbrains.annotations.NotNull List<ProductCategory> categories) {
        this.categories = new ArrayList<>();
        this.type = type;
        this.value = value;
        // Keeps the caller's list itself, so later changes to that list show through
        // getCategories.
        this.categories = categories;
    }
    
    public LuckyTicketRuleType getType() {
        return type;
    }

    public BigDecimal getValue() {
        return value;
    }

    public @org.jetbrains.annotations.NotNull List<ProductCategory> getCategories() {
        return categories;
    }
}
