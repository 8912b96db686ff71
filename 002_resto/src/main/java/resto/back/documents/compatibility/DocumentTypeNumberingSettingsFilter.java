/*
 * Downgrades a raw entities-update XML by giving the shared helper a map from a class simple name
 * to a predicate. The only entry targets DocumentNumberingSettings and matches settings whose
 * documentType names one of the excluded types. The same excluded types also drive the inherited
 * replication decision, so one subclass configures both the downgrade and the replication filter.
 */
package resto.back.documents.compatibility;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.back.compatibility.BaseDowngradableRawEntitiesUpdateFilter;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.db.upgrade.XMLValue;

/**
 * Фильтр по типам документов для {@link DocumentNumberingSettings}.
 */
public abstract class DocumentTypeNumberingSettingsFilter extends DocumentTypeNumberingSettingsFilteringProcessor implements BaseDowngradableRawEntitiesUpdateFilter {

    protected DocumentTypeNumberingSettingsFilter(@NotNull String changeId, @NotNull DocumentType... documentTypes) {
        super(changeId, documentTypes);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entitiesUpdate) {
        Map<String, Predicate<XMLValue>> filteredClassesAndPredicates = new HashMap<>();

        filteredClassesAndPredicates.put(
                DocumentNumberingSettings.class.getSimpleName(),
                settingsXml -> {
                    XMLValue documentTypeProperty = settingsXml.tryGetChild("documentType");
                    // An absent or null documentType never matches. Otherwise the text must equal
                    // some excluded constant's name() exactly, so a value that differs only in
                    // letter case does not match.
                    return documentTypeProperty != null && !documentTypeProperty.isNull() &&
                            documentTypes.stream()
                                    .map(Enum::name)
                                    .anyMatch(type -> type.equals(documentTypeProperty.getStringValue()));
                }
        );

        // The helper's boolean result is returned unchanged.
        return BaseDowngradableRawEntitiesUpdateFilter.Helper.downgrade(entitiesUpdate, filteredClassesAndPredicates);
    }
}
