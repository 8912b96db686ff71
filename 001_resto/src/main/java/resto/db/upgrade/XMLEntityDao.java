package resto.db.upgrade;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.utils.log4j.RestoLogger;

/**
 * Reads and writes the rows of the table {@code entity} as {@link XMLEntity} through one JDBC
 * connection, in its transaction: upgrade scripts run before the entity manager loads and may meet
 * XML of classes that changed since. Types are simple class names; no type means every type.
 */
public class XMLEntityDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /** Rows read per query while iterating, so that a large table is never held whole. */
    private static final int PAGE_SIZE = 500;

    @NotNull
    private final Connection connection;
    private final Map<String, Integer> updated = new TreeMap<>();
    private final Map<String, Integer> deleted = new TreeMap<>();

    public XMLEntityDao(@NotNull Connection connection) {
        this.connection = connection;
    }

    /** The entities of the types, soft-deleted ones included, read page by page in id order. */
    @NotNull
    public Iterable<XMLEntity> iterateAll(@NotNull String... types) {
        return iteratePartiallyAnyClause(Collections.emptyList(), types);
    }

    /**
     * As {@link #iterateAll}, narrowed to the entities whose XML contains any of the words (none:
     * no narrowing). The words are LIKE patterns, so the callers check what they find.
     */
    @NotNull
    public Iterable<XMLEntity> iteratePartiallyAnyClause(@NotNull Collection<String> words, @NotNull String... types) {
        List<Object> params = new ArrayList<>(Arrays.asList(types));
        StringBuilder where = new StringBuilder("1 = 1");
        if (types.length > 0) {
            where.append(" AND type IN (").append(String.join(", ", Collections.nCopies(types.length, "?"))).append(")");
        }
        if (!words.isEmpty()) {
            where.append(" AND (").append(String.join(" OR ", Collections.nCopies(words.size(), "\"xml\" LIKE ?"))).append(")");
            words.forEach(word -> params.add("%" + word + "%"));
        }
        return () -> new PageIterator(where.toString(), params);
    }

    @NotNull
    public List<XMLEntity> loadAll(@NotNull String... types) {
        return Lists.newArrayList(iterateAll(types));
    }

    /** The entities of the types that are not soft-deleted. */
    @NotNull
    public List<XMLEntity> loadAllNotDeleted(@NotNull String... types) {
        return loadAll(types).stream()
                .filter(entity -> !"true".equals(entity.tryGetPropertyValue("deleted", XMLValue::getStringValue)))
                .collect(Collectors.toList());
    }

    /** The only entity of the type; fails if there is none or more than one. */
    @NotNull
    public XMLEntity loadSingleton(@NotNull String type) {
        XMLEntity entity = tryLoadSingleton(type);
        if (entity == null) {
            throw RestoException.format("No %s in the database", type);
        }
        return entity;
    }

    /** The only entity of the type, or null; fails if there is more than one. */
    @Nullable
    public XMLEntity tryLoadSingleton(@NotNull String type) {
        List<XMLEntity> entities = loadAll(type);
        if (entities.size() > 1) {
            throw RestoException.format("%d entities of singleton %s in the database", entities.size(), type);
        }
        return entities.isEmpty() ? null : entities.get(0);
    }

    @Nullable
    public XMLEntity tryLoad(@NotNull Guid id) {
        return load("id = ?", Collections.singletonList(id));
    }

    /** The entity of the id if it is of the type, else null. */
    @Nullable
    public XMLEntity tryLoad(@NotNull String type, @NotNull Guid id) {
        return load("id = ? AND type = ?", Arrays.asList(id, type));
    }

    /** The entity the property of the value refers to; null if the property is missing or null. */
    @Nullable
    public XMLEntity getXMLEntityProperty(@NotNull XMLValue value, @NotNull String name) {
        Guid id = value.tryGetPropertyValue(name, XMLValue::getGuidValue);
        return id == null ? null : tryLoad(id);
    }

    /** Writes the entity's XML back to its row. */
    public void update(@NotNull XMLEntity entity) {
        new QueryBuilder("UPDATE entity SET \"xml\" = ? WHERE id = ?", entity.getXml(), entity.getId()).executeUpdate(connection);
        updated.merge(entity.getEntityRecordClassName(), 1, Integer::sum);
    }

    public void updateAll(@NotNull Collection<XMLEntity> entities) {
        entities.forEach(this::update);
    }

    /** Removes the entity's row. */
    public void delete(@NotNull XMLEntity entity) {
        new QueryBuilder("DELETE FROM entity WHERE id = ?", entity.getId()).executeUpdate(connection);
        deleted.merge(entity.getEntityRecordClassName(), 1, Integer::sum);
    }

    /** Logs how many entities of each type the script updated and deleted, and starts counting anew. */
    public void logAndResetChangesStatistics(@NotNull String scriptId) {
        if (!updated.isEmpty() || !deleted.isEmpty()) {
            LOG.info.format("Upgrade script %s: entities updated %s, deleted %s", scriptId, updated, deleted);
        }
        updated.clear();
        deleted.clear();
    }

    @Nullable
    private XMLEntity load(@NotNull String where, @NotNull List<Object> params) {
        return Iterables.getFirst(query(where, params, false), null);
    }

    @NotNull
    private List<XMLEntity> query(@NotNull String where, @NotNull List<Object> params, boolean page) {
        String sql = String.format("SELECT %s id, type, \"xml\" FROM entity WHERE %s ORDER BY id %s",
                page ? DBUtil.getTopClauseOrEmpty(connection, PAGE_SIZE) : "", where,
                page ? DBUtil.getLimitClauseOrEmpty(connection, PAGE_SIZE) : "");
        List<XMLEntity> result = new ArrayList<>();
        new QueryBuilder(sql, params.toArray()).executeQuery(connection, resultSet -> {
            while (resultSet.next()) {
                result.add(new XMLEntity(DBUtil.getGuid(resultSet, "id", connection), resultSet.getString("type"),
                        resultSet.getString("xml")));
            }
        });
        return result;
    }

    /** Reads the next page after the last id seen; rows updated meanwhile keep their place. */
    private class PageIterator implements Iterator<XMLEntity> {
        private final String where;
        private final List<Object> params;
        private Iterator<XMLEntity> page = Collections.emptyIterator();
        private Guid lastId;
        private boolean lastPage;

        PageIterator(@NotNull String where, @NotNull List<Object> params) {
            this.where = where;
            this.params = params;
        }

        @Override
        public boolean hasNext() {
            if (!page.hasNext() && !lastPage) {
                List<Object> pageParams = new ArrayList<>(params);
                if (lastId != null) {
                    pageParams.add(lastId);
                }
                List<XMLEntity> entities = query(lastId == null ? where : where + " AND id > ?", pageParams, true);
                lastPage = entities.size() < PAGE_SIZE;
                if (!entities.isEmpty()) {
                    lastId = entities.get(entities.size() - 1).getId();
                }
                page = entities.iterator();
            }
            return page.hasNext();
        }

        @Override
        public XMLEntity next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return page.next();
        }
    }
}
