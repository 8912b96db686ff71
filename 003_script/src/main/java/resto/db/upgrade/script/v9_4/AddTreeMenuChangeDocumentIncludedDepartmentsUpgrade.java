/*
 * Fills three new text columns on TreeMenuChangeDocument: the set of departments named by a
 * document's items, the subset of those from included items, and a summary of up to 50 of its
 * products. Before touching the table, it loads department classes and product names from the XML
 * store into two maps that the per-document helpers then read. The columns are added as nullable,
 * filled document by document through QuerySplitterByDocuments in batches of ten, and only then
 * altered to NOT NULL. Changing the alters to NOT NULL before the fill would meet rows that are
 * still empty. Without the table the script returns at once.
 */
package resto.db.upgrade.script.v9_4;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.splitters.DocumentBatchProcessor;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;

@SuppressWarnings("ConstantConditions")
public class AddTreeMenuChangeDocumentIncludedDepartmentsUpgrade extends UpgradeScript {

    /**
     * Maps each department id to its entity record class name. It is filled from four classes
     * before any document is processed and is read when writing the cls attribute of each
     * serialized id.
     */
    private Map<Guid, String> departmentIdToClassName = new HashMap<>();
    /**
     * Holds the name and num of each product that has both a name/customValue child and a num
     * child with a non-null name. Products missing from this map are left out of summaries.
     */
    private Map<Guid, ProductInfo> productInfoCache = new HashMap<>();

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "TreeMenuChangeDocument")) {
            return;
        }
        XMLEntityDao dao = getXmlDao();

        // Классы подразделений нужны для сериализации списков подразделений
        for (XMLEntity departmentXml : dao.iterateAll("Department", "CentralOffice", "CentralStore", "Manufacture")) {
            departmentIdToClassName.put(departmentXml.getId(), departmentXml.getEntityRecordClassName());
        }

        // Список продуктов будет использован для генерации краткого описания для всех документов
        for (XMLValue productXml : getXmlDao().iterateAll("Product")) {
            XMLValue nameXml = productXml.tryGetProperty("name/customValue");
            XMLValue numXml = productXml.tryGetChild("num");
            if (nameXml != null && numXml != null) {
                String name = nameXml.getStringValue();
                String num = numXml.getStringValue();

                if (name != null) {
                    ProductInfo productInfo = new ProductInfo(name, num);
                    productInfoCache.put(productXml.getId(), productInfo);
                }
            }
        }

        String textType = DBUtil.getTextTypeName(getConnection());

        // Обновление схемы БД: добавление новых колонок для хранения вычисленной информации
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "departments", textType, true);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "includedDepartments", textType, true);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "documentSummary", textType, true);

        // Заполнение новых колонок
        QuerySplitterByDocuments splitter = new QuerySplitterByDocuments("TreeMenuChangeDocument", "id", this)
                .docsInBatch(10);

        // For each id in a batch, reads the document's items twice, once for departments and once
        // for the summary, and then writes all three columns with a single UPDATE.
        splitter.splitAndProcess(getConnection(), (DocumentBatchProcessor) ids -> {
            for (Guid documentId : ids) {
                Pair<String, String> departments = getDepartments(documentId);
                String documentSummary = getDocumentSummary(documentId);

                new QueryBuilder("UPDATE TreeMenuChangeDocument           \n" +
                        "   SET departments         = ?          \n" +
                        "     , includedDepartments = ?          \n" +
                        "     , documentSummary     = ?          \n" +
                        " WHERE id = ?                           \n" +
                        ";                                       \n", departments.getFirst(), departments.getSecond(), documentSummary, documentId)
                        .execute(getConnection());
            }
        });

        // Обновление схемы БД: теперь мы можем запретить колонкам значение NULL
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "departments", textType, false);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "includedDepartments", textType, false);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "documentSummary", textType, false);
    }

    @NotNull
    private Pair<String, String> getDepartments(@NotNull Guid documentId) {
        Set<Guid> departmentIds = new HashSet<>();
        Set<Guid> includedDepartmentIds = new HashSet<>();

        new QueryBuilder("SELECT including                  \n" +
                "     , includeForCategories       \n" +
                "     , pricesForCategories        \n" +
                "     , departments                \n" +
                "  FROM TreeMenuChangeDocumentItem \n" +
                " WHERE document_id = ?            \n" +
                ";                                 \n", documentId).executeQuery(getConnection(), rs -> {
                    while (rs.next()) {
                        boolean including = rs.getBoolean("including");
                        String includeForCategories = rs.getString("includeForCategories");
                        String pricesForCategories = rs.getString("pricesForCategories");
                        List<Guid> guids = deserializeDepartmentIds(rs.getString("departments"));

                        // Блюдо включено явно или по категориям заданы и включение, и цены
                        if (including || StringUtils.containsIgnoreCase(includeForCategories, "<k>")
                                && StringUtils.containsIgnoreCase(pricesForCategories, "<k>")) {
                            // The && binds tighter than the ||. An item counts when including is
                            // true, or when both category strings contain <k> in any letter case;
                            // a null string never matches. For example, including false with only
                            // includeForCategories holding <k> adds nothing.
                            includedDepartmentIds.addAll(guids);
                        }

                        departmentIds.addAll(guids);
                    }
                });

        return Pair.create(
                serializeDepartmentIds(departmentIds),
                serializeDepartmentIds(includedDepartmentIds)
        );
    }

    @NotNull
    private static List<Guid> deserializeDepartmentIds(@Nullable String xmlString) {
        if (StringUtils.isEmpty(xmlString)) {
            return new ArrayList<>();
        } else {
            return XMLValue.fromOuterXml(
                    xmlString
            ).getCollectionValue().stream().map(XMLValue::getGuidValue).collect(Collectors.toList());
        }
    }

    @NotNull
    private String serializeDepartmentIds(@NotNull Set<Guid> departmentIds) {
        return departmentIds.stream()
                .map(departmentId -> String.format("<i cls=\"%s\">%s</i>", departmentIdToClassName.get(departmentId), departmentId))
                .collect(Collectors.joining("", "<r>", "</r>"));
    }

    @NotNull
    private String getDocumentSummary(@NotNull Guid documentId) {
        Set<String> productDescriptions = new LinkedHashSet<>();

        String topClause = DBUtil.getTopClauseOrEmpty(getConnection(), 50);
        String limitClause = DBUtil.getLimitClauseOrEmpty(getConnection(), 50);

        new QueryBuilder(String
                .format("SELECT DISTINCT %s product         \n" +
                       "  FROM TreeMenuChangeDocumentItem  \n" +
                       " WHERE document_id = ? %s          \n" +
                       ";                                  \n", topClause, limitClause), documentId
        ).executeQuery(getConnection(), rs -> {
            while (rs.next()) {
                Guid productId = DBUtil.getGuid(rs, "product", getConnection());
                ProductInfo productInfo = productInfoCache.get(productId);

                // Products not in productInfoCache are skipped, so the summary can hold fewer than
                // 50 entries or be an empty string.
                if (productInfo != null) {
                    String productDescription = String.format("%s(%s)", productInfo.getName(), productInfo.getNum());
                    productDescriptions.add(productDescription);
                }
            }
        });

        // The LinkedHashSet keeps the result-set order and drops repeated descriptions. For
        // example, the entries Soup(12) and Tea(7) give "Soup(12), Tea(7)".
        return Joiner.on(", ").join(productDescriptions);
    }

    /**
     * Name and num cached for one product. The name is never null because productInfoCache only
     * takes products whose name is set.
     */
    private static class ProductInfo {

        @NotNull
        private final String name;
        @Nullable
        private final String num;

        public ProductInfo(@NotNull String name, @Nullable String num) {
            this.name = name;
            this.num = num;
        }

        @NotNull
        public String getName() {
            return name;
        }

        @Nullable
        public String getNum() {
            return num;
        }
    }
}
