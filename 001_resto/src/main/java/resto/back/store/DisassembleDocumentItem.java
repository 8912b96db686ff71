package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.db.TableIndex;
import resto.db.TableIndexes;

/** A product a disassembly yields, with the share of the main product it takes. */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({@TableIndex(columnNames = "document_id")})
public class DisassembleDocumentItem extends AbstractProductWithUnitDocumentItem {
    /** The shares of the items of a disassembly add up to this. */
    public static final BigDecimal TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT = BigDecimal.valueOf(100);

    @ManyToOne
    @NotNull
    private DisassembleDocument document;

    /** The percent of the main product's amount (and cost) the item takes. */
    @NotNull
    private BigDecimal mainProductAmountPercent;

    protected DisassembleDocumentItem() {
    }

    public DisassembleDocumentItem(@org.jetbrains.annotations.NotNull DisassembleDocument document, int num,
                                   @org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal amount,
                                   @org.jetbrains.annotations.NotNull BigDecimal mainProductAmountPercent) {
        super(num, product, amount, product.getMainUnit(), null);
        this.document = document;
        this.mainProductAmountPercent = mainProductAmountPercent;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMainProductAmountPercent() {
        return mainProductAmountPercent;
    }
}
