/*
 * Reads and updates the revision counters kept in the DBVersion row, always through the Hibernate
 * session returned by HibernateSession.get(). initDbVersion creates that row when it is missing,
 * or rewrites its stored server version string, and the later DBVersion reads depend on the row
 * being there. getGlobalRevision throws an illegal-state error when its projection finds nothing.
 * getRevisionFor is the shared query path: a Criteria with an optional restriction and one
 * projection, used both for DBVersion and for entity revision minimums. getMaxExportableRevision
 * caps the global revision by the revision manager's lowest uncommitted revision.
 */
package resto.db.revisions;

import com.google.common.base.Objects;
import com.google.common.collect.Ordering;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBVersion;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.replication.Replicatable;
import resto.rpc.UsesDB;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class RevisionDaoImpl implements RevisionDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public int initDbVersion() {
        Session s = HibernateSession.get();
        DBVersion dbVersion = TypedCriteria.forClass(DBVersion.class).uniqueResult();
        if (dbVersion == null) {
            // A missing row is created with the DBVersion defaults and saved, and the revision of
            // that new object is what the method returns.
            dbVersion = new DBVersion();
            s.save(dbVersion);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating new %s in DB", dbVersion));
            }
        } else {
            String currentVersion = Version.getCurrentVersion().getLongDescription();
            String previousVersion = dbVersion.getServerVersion();
            // Objects.equal treats two nulls as equal and null versus a value as different, so a
            // row with no stored version is also updated.
            if (!Objects.equal(currentVersion, previousVersion)) {
                dbVersion.setServerVersion(currentVersion);
                s.update(dbVersion);
                LOG.info(String.format("Updating database version to current after upgrading database: %s to %s",
                        previousVersion, currentVersion));
            }
        }
        return dbVersion.getRevision();
    }

    @Override
    public void updateMaxCleanedRevision(int revision) {
        DBVersion dbVersion = TypedCriteria.forClass(DBVersion.class).uniqueResultStrict();
        // Only the loaded entity is changed here; no save or update call follows.
        dbVersion.setMaxRevisionWithoutDeletedEntities(revision);
    }

    @Override
    public int getMaxCleanedRevision() {
        DBVersion dbVersion = TypedCriteria.forClass(DBVersion.class).uniqueResultStrict();
        return dbVersion.getMaxRevisionWithoutDeletedEntities();
    }

    @Override
    public int getGlobalRevision() {
        // A null criterion projects over the whole table, so a null result means the DBVersion row
        // does not exist.
        Integer revision = getRevisionFor(DBVersion.class, /*criterion*/ null, DBVersion.REVISION.value());
        if (revision == null) {
            throw Exceptions.illegalState("DBVersion row should be previously initiated in DB via RevisionDao.initDbVersion()");
        }
        return revision;
    }

    @Override
    public void updateGlobalRevision(int revision) {
        Session s = HibernateSession.get();
        // The where clause keeps the stored revision from going down: with 10 stored, flushing 8
        // updates 0 rows and only logs at debug level, while flushing 12 updates the one row.
        Query q = s.createQuery("update DBVersion set revision = :revisionToFlush"
                + " where revision < :revisionToFlush");
        q.setInteger("revisionToFlush", revision);
        int entitiesUpdates = q.executeUpdate();
        if (entitiesUpdates != 1 && LOG.isDebugEnabled()) {
            LOG.debug(String.format("DbRevision wasn't updated to %s, updated %s rows instead of one", revision,
                    entitiesUpdates));
        }
    }

    public int getMinRevisionFor(
            @NotNull Class<? extends CachedEntity> entityCls,
            @Nullable Criterion criterion
    ) {
        Conjunction conjunction = Restrictions.conjunction();
        // Only positive revisions count, so rows with revision 0 or below are ignored; when no row
        // matches, the min projection gives null and the method returns 0.
        conjunction.add(Replicatable.REVISION_PROPERTY.greaterThan(0));

        if (criterion != null) {
            conjunction.add(criterion);
        }

        Integer newRevision = getRevisionFor(entityCls, conjunction, Replicatable.REVISION_PROPERTY.min());
        return newRevision == null ? 0 : newRevision;
    }

    @Nullable
    protected Integer getRevisionFor(
            @NotNull Class<?> entityCls,
            @Nullable Criterion criterion,
            @NotNull Projection projection
    ) {
        Criteria criteria = HibernateSession.get().createCriteria(entityCls);
        if (criterion != null) {
            criteria.add(criterion);
        }
        criteria.setProjection(projection);
        // The cast expects the projection to yield an Integer; an aggregate over no rows gives
        // null, which callers must handle.
        return (Integer) criteria.uniqueResult();
    }

    @UsesDB
    @Override
    public int getMaxExportableRevision() {
        // Anything at or above the lowest uncommitted revision is excluded: a global revision of
        // 50 with minimum uncommitted 45 gives 44, and with minimum uncommitted 60 it gives 50.
        return Ordering.natural().min(
                getGlobalRevision(),
                RestoServiceLocator.get(RevisionManager.class).getMinUncommittedRevision() - 1
        );
    }

}
