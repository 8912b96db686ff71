/*
 * Passes a change id and the TaxCategoryVatPercentUpdateTask class name to NewDataClassesAdapter,
 * which holds all the behaviour.
 */
package resto.config.compatibility;

import resto.back.compatibility.NewDataClassesAdapter;

public class TaxCategoryVatPercentUpdateTaskAdapter extends NewDataClassesAdapter {
    public TaxCategoryVatPercentUpdateTaskAdapter() {
        super("TaxCategoryVatPercentUpdateTaskAdapter", "TaxCategoryVatPercentUpdateTask");
    }
}
