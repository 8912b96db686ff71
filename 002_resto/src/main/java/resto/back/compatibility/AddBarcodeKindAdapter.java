/*
 * Passes its change name and the single class name BarcodeKind to NewDataClassesAdapter.
 */
package resto.back.compatibility;

public class AddBarcodeKindAdapter extends NewDataClassesAdapter {

    protected AddBarcodeKindAdapter() {
        super("AddBarcodeKindAdapter", "BarcodeKind");
    }

}
