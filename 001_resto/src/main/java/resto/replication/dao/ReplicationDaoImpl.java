package resto.replication.dao;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.replication.ChainConnectionSettings;
import resto.replication.ServerInstance;

/** The replication state kept by the entity manager. */
public class ReplicationDaoImpl implements ReplicationDao {
    @NotNull
    private final EntityManager em;
    /** No link to a chain server is configured in this build: the chain peer is not part of it. */
    private final ChainConnectionSettings chainConnectionSettings = new ChainConnectionSettings();

    public ReplicationDaoImpl(@NotNull EntityManager em) {
        this.em = em;
    }

    @Override
    public ServerInstance getServerInstance() {
        return em.getSingleton(ServerInstance.class);
    }

    @Override
    public ChainConnectionSettings getChainConnectionSettings() {
        return chainConnectionSettings;
    }

    @Override
    public DepartmentEntity getRmsDepartment() {
        return getServerInstance().getRmsDepartment();
    }
}
