package resto.replication.dao;

import resto.chain.corporation.DepartmentEntity;
import resto.replication.ChainConnectionSettings;
import resto.replication.ServerInstance;

/** Reads the replication state of this server. */
public interface ReplicationDao {
    ServerInstance getServerInstance();

    ChainConnectionSettings getChainConnectionSettings();

    /** @throws resto.replication.RmsHasNoDepartmentException on a chain server or an RMS without one */
    DepartmentEntity getRmsDepartment();
}
