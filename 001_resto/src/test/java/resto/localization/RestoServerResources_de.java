package resto.localization;

import java.util.ListResourceBundle;

/** A partial German translation, to show that untranslated keys fall back to the base bundle. */
public class RestoServerResources_de extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        return new Object[][]{{"AllProductCategories", "Alle Produktkategorien"}};
    }
}
