/*
 * Finds, for each replicated entity class, the highest and lowest revision stored in the database,
 * plus the highest revision recorded for that type in DeletedEntity. Classes are first resolved to
 * tables and grouped, so each table yields one subquery. PersistedEntity classes share the
 * "entity" table and are split by their "type" discriminator, the AccountingTransaction table is
 * queried only for a single target department, and every other table is read whole. The subqueries
 * are joined with UNION and run together with the DeletedEntity query in one read-only session.
 * The rows are then mapped back to each class and wrapped in a SelectedRevision.
 */
package resto.replication.export;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class RevisionSelector {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Supplies the table mappings and metadata used to resolve each class to its table.
     */
    @NotNull
    private HibernateConfiguration hibernateConfiguration;

    public RevisionSelector(@NotNull HibernateConfiguration hibernateConfiguration) {
        this.hibernateConfiguration = hibernateConfiguration;
    }

    @NotNull
    public SelectedRevision getSelectedRevisions(@NotNull Collection<Class<? extends CachedEntity>> replicatedClasses,
                                                 @NotNull Set<Guid> targetDepartments) {
        // tableToClasses puts each table in the SQL once, and classToTable holds the key under
        // which a class's result row comes back.
        Map<String, Set<Class<? extends CachedEntity>>> tableToClasses = new HashMap<>();
        Map<Class<? extends CachedEntity>, String> classToTable = new HashMap<>();

        for (Class<? extends CachedEntity> cls : replicatedClasses) {
            String table = mapClassToTable(cls);
            // For a PersistedEntity subclass Foo, the table is "entity" but the row key is "Foo",
            // because that subquery groups by the discriminator.
            classToTable.put(cls, remapClassToTable(cls, table));
            tableToClasses.computeIfAbsent(table, k -> new HashSet<>());
            tableToClasses.get(table).add(cls);
        }
        String select = generateSelect(tableToClasses, targetDepartments);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Select max revisions SQL query:%n%s", select));
        }

        //Ключ - таблица (или, для entity - тип), Значение - Max и Min revision
        Map<String, Pair<Integer, Integer>> selectedRevisions = new LinkedHashMap<>();

        //Ключ - тип сущности, значение - максимум revision'а в DeletedEntity
        Map<String, Integer> selectedDeletedRevisions = new LinkedHashMap<>();
        HibernateSession.execReadonly(() -> {
            Connection connection = HibernateSession.getJDBCConnection();

            DBUtil.executeQuery(connection, select, rs -> {
                while (rs.next()) {
                    Number max = (Number) rs.getObject(2);
                    Number min = (Number) rs.getObject(3);
                    // Column 1 is the row key, column 2 the maximum and column 3 the minimum; null
                    // aggregates stay null instead of becoming 0.
                    selectedRevisions.put(rs.getString(1),
                        Pair.create(max == null? null: max.intValue(), min == null? null: min.intValue()));
                }
            });
            // Without a DeletedEntity table the map stays empty, so every class gets a null
            // deleted revision.
            if (DBUtil.tableExists(connection, "DeletedEntity")) {
                DBUtil.executeQuery(connection, "SELECT entityType, MAX(revision) FROM DeletedEntity GROUP BY entityType", rs -> {
                    while (rs.next()) {
                        Number max = (Number) rs.getObject(2);
                        selectedDeletedRevisions.put(rs.getString(1), max == null? null: max.intValue());
                    }
                });
            }
        });

        // раскладываем результаты запросов обратно по классам
        Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions = new LinkedHashMap<>();
        Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions = new LinkedHashMap<>();

        for (Class<? extends CachedEntity> cls : replicatedClasses) {
            // A class with no returned row gets no entry here, for example when
            // AccountingTransaction was skipped or an entity type has no rows.
            Pair<Integer, Integer> currentRevisions = selectedRevisions.get(classToTable.get(cls));

            //если данные не заполнились - будет Pair(null, null);
            revisions.put(cls, currentRevisions != null? currentRevisions : new Pair<>(null, null));

            // This lookup uses the ClassResolver name, not the table key; a type with no deletions
            // maps to null.
            deletedEntitiesRevisions.put(cls, selectedDeletedRevisions.get(
                                                          RestoServiceLocator.get(ClassResolver.class).getName(cls)));
        }
        return SelectedRevision.create(revisions, deletedEntitiesRevisions);
    }

    @NotNull
    private String remapClassToTable(@NotNull Class<? extends CachedEntity> cls, @NotNull String table) {
        return PersistedEntity.class.isAssignableFrom(cls) ? cls.getSimpleName() : table;
    }

    @NotNull
    private String generateSelect(@NotNull Map<String, Set<Class<? extends CachedEntity>>> tableToClasses,
                                  @NotNull Set<Guid> targetDepartments) {
        List<String> selects = new ArrayList<>();
        for (Map.Entry<String, Set<Class<? extends CachedEntity>>> entry: tableToClasses.entrySet()) {
            // For classes Foo and Bar this gives "SELECT type, MAX(revision), MIN(revision) FROM
            // entity WHERE type IN ('Foo', 'Bar') GROUP BY type".
            if (entry.getKey().equals("entity")) { // фильтруем по discriminator
                String discriminatorName = "type";
                Set<String> discriminators = entry.getValue().stream()
                        .map(Class::getSimpleName)
                        .collect(Collectors.toSet());
                String condition = getInCondition(discriminatorName, discriminators);
                String select = "SELECT %s, MAX(revision), MIN(revision) FROM %s WHERE %s GROUP BY %s";

                select = String.format(select, discriminatorName, entry.getKey(), condition, discriminatorName);
                selects.add(select);
            } else if (entry.getKey().equals(AccountingTransaction.class.getSimpleName())) {
                // ревизии проводок выбираются только при выгрузке одного отделения
                if (targetDepartments.size() == 1) {
                    String propertyName = "department";
                    String condition = getInCondition(propertyName, targetDepartments);
                    // The table name is selected as a literal in the first column, so the row key
                    // equals the key stored in classToTable.
                    String select = "SELECT '%s', MAX(revision), MIN(revision)"
                            + " FROM %s"
                            + " WHERE %s";
                    select = String.format(select, entry.getKey(), entry.getKey(), condition);
                    selects.add(select);
                } else {
                    LOG.debug.format("Skipping select max(revision) from AccountingTransaction: too many departments: %d",
                            targetDepartments.size());
                }
            } else { // выбираем все записи
                // For table Foo this gives "SELECT 'Foo', MAX(revision), MIN(revision) FROM Foo",
                // one row covering the whole table.
                String select = "SELECT '%s', MAX(revision), MIN(revision) FROM %s";
                select = String.format(select, entry.getKey(), entry.getKey());
                selects.add(select);
            }
        }
        // Every subquery returns the same three columns (key, max, min), which the row reader
        // expects.
        return selects.stream().collect(Collectors.joining("\nUNION "));
    }

    @NotNull
    private <T> String getInCondition(@NotNull String property, @NotNull Collection<T> values) {

        // Each value's toString is wrapped in single quotes; values a and b with property p give
        // "p IN ('a', 'b')".
        String inList = values.stream().map(d -> "'" + d.toString() + "'").collect(Collectors.joining(", "));

        return String.format("%s IN (%s)", property, inList);
    }

    @NotNull
    private <T extends CachedEntity> String mapClassToTable(@NotNull Class<T> cls) {

        String table;
        // Any PersistedEntity subclass resolves to "entity" without consulting Hibernate.
        if (PersistedEntity.class.isAssignableFrom(cls)) {
            table = "entity";
        } else {
            // First looks up the table mappings by the simple class name in safe case; if that
            // finds nothing, falls back to the metadata binding under the fully qualified class
            // name.
            table = Optional.of(hibernateConfiguration.getTableMappings())
                    .map(mappings -> mappings.get(DBUtil.toSafeCase(cls.getSimpleName())))
                    .map(Table::getName)
                    .orElse(null);

            if (table == null) {
                PersistentClass binding = hibernateConfiguration.getMetadata().getEntityBinding(cls.getName());
                if (binding != null) {
                    table = binding.getTable().getName();
                }
            }
        }

        if (table == null) {
            // Because every class is resolved before the SQL is built, one unmapped class stops
            // the whole selection before any query runs.
            throw new IllegalStateException(String.format("Entity class is not in hibernate mapping: %s",
                    cls.getSimpleName()));
        }

        return table;
    }
}
