/*
 * Persistent singleton record of this server installation. It holds its own node, a chain node
 * that may be created on demand, and two maps from departments to nodes: the current mapping and
 * nodes that were unbound earlier. getCurrentNode chooses between the own node and the chain node
 * according to the running edition, and most other methods build on that choice. Every setter
 * wraps its field change in updating() and update(). The static accessors fetch the singleton
 * through EntityManager, either inside a transaction or without one.
 */
package resto.replication;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

/**
 * Представляет инсталляцию официанта или сети.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerInstance extends PersistedEntity
{
	/**
	 * Written only through setRegistered. It is read by isWellFormed, getChainNode and
	 * isStandaloneRms.
	 */
	@OldName("regitered")
	@Updatable
	private boolean registered = false;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private ServerNode currentNode;

	/**
	 * Null until getCurrentNode creates a chain node or setChainNode assigns one. isReplicatingRMS
	 * and isStandaloneRms treat null as not bound to a chain.
	 */
	@DefaultNull
    @Nullable
	private ServerNode chainNode;

	/**
	 * From departments to its current nodes
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<DepartmentEntity,ServerNode> departmentToNode = Maps.newHashMap();

	/**
	 * From departments to its old REGISTERED nodes.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<DepartmentEntity,ServerNode> departmentToNodeLast = Maps.newHashMap();

	/**
	 * Только для гибернейта.
	 */
    @SuppressWarnings({"WeakerAccess", "unused"})
	protected ServerInstance()
	{
	}

	/**
	 * Создает инсталляцию сервера.
	 */
	public ServerInstance(Guid id)
	{
		// The own node is created to match the running edition and saved at once, so an instance
		// built through this constructor starts with a non-null currentNode.
		super(id);
		this.currentNode = ServerNode.createCurrentNode();
		this.currentNode.save();
	}

	/**
     * Gets the RMS department.
     *
     */
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getRmsDepartment()
    {
        // Reads the own node directly rather than getCurrentNode, so the edition never redirects
        // this check to the chain node.
        if(currentNode.isChainNode())
            throw new RmsHasNoDepartmentException("Chain cannot have department");
        DepartmentEntity rmsDepartment = currentNode.getRmsDepartment();
        if (rmsDepartment == null)
            throw new RmsHasNoDepartmentException("This RMS node has no department. Probably RMS is not initialized");
        return rmsDepartment;
    }

    public void setDepartment(DepartmentEntity department)
	{
		ServerNode node = getCurrentNode();
		if(node.isChainNode())
			throw Exceptions.illegalState("Chain node cannot be activated");
		// Assigning the same department again is allowed. Only a registered node that is already
		// bound to a different department is refused. For example, a node bound to A that is asked
		// to take B fails with a displayable error naming A.
		if (node.isRegistered() && node.getRmsDepartment() != null && !node.getRmsDepartment().equals(department))
			throw DisplayableException.error(
				RestoServerErrors.Replication_this_node_is_already_registered_as_another_department,
				BrandInfo.SERVER_INSTANCE, node.getRmsDepartment().getName()
			);
		node.setRmsDepartment(department);
	}

	public ServerNode getCurrentNode()
	{
		// Outside the chain edition, or when the own node is already a chain node, the own node is
		// returned. Otherwise the chain node is used, and it is created and saved on the first
		// call, so this getter can write.
		if (!EditionManager.getInstance().current().isChain() || currentNode != null && currentNode.isChainNode())
			return currentNode;
		if (chainNode == null)
		{
			// The new node is saved before it is attached, so the instance refers to a persisted
			// node.
			ServerNode newChainNode = ServerNode.newChainNode();
			newChainNode.save();
			setChainNode(newChainNode);

		}
		return chainNode;
	}

    /**
     * Returned node can differ from {@link #getCurrentNode()} for CHAIN_SERVER edition.
     * <p/>
     * Returns current node ignornig edition
     */
    public ServerNode getOriginalCurrentNode()
    {
        return currentNode;
    }

    @Nullable
    public ServerNode getChainNode()
    {
        // Calling getCurrentNode here may itself create a chain node in the chain edition. An RMS
        // node must be registered before its chain node can be read, even though that node may
        // still be null.
        if (getCurrentNode().isChainNode())
            return getCurrentNode();
        if (!registered)
            throw Exceptions.illegalState("This RMS node is not registered");

        return chainNode;
    }

    public void setChainNode(@Nullable ServerNode chainNode)
    {
        // The updating() and update() calls bracket the assignment. Every setter in this class
        // follows the same pattern.
        this.updating();
        this.chainNode = chainNode;
        this.update();
    }

    public void setCurrentNode(ServerNode currentNode)
    {
        this.updating();
        this.currentNode = currentNode;
        this.update();
    }

    @Deprecated
    @Nullable
    public RemoteServerSettings getServerSettings()
    {
        // Reads the settings from ReplicationDao's chain connection settings, not from any field
        // of this entity.
        return RestoServiceLocator.get(ReplicationDao.class).getChainConnectionSettings().getRemoteServerSettings();
    }

    public boolean isRegistered()
	{
		return registered;
	}

	public void setRegistered(boolean registered)
	{
		this.updating();
		this.registered = registered;
		this.update();
	}

	public void setDepartmentNode(@org.jetbrains.annotations.NotNull DepartmentEntity departmentEntity, @Nullable ServerNode serverNode)
	{
		// A non-null node is bound to the department and becomes its current node. Null unbinds
		// the department and keeps the removed node in departmentToNodeLast for
		// getDepartmentNodeLast. Unbinding a department that has no mapping changes nothing.
		this.updating();
		if(serverNode != null)
		{
			serverNode.setRmsDepartment(departmentEntity);
			departmentToNode.put(departmentEntity,serverNode);
		}
		else
		{
			ServerNode prevNode = departmentToNode.remove(departmentEntity);
			if(prevNode != null)
				departmentToNodeLast.put(departmentEntity, prevNode);
		}
		this.update();
	}

	@Nullable
	public ServerNode getDepartmentNode(DepartmentEntity departmentEntity)
	{
		return departmentToNode.get(departmentEntity);
	}

	@Nullable
	public ServerNode getDepartmentNodeLast(DepartmentEntity departmentEntity)
	{
		// Prefers the current mapping and falls back to the last unbound node. It returns null
		// only when neither map has an entry for the department.
		return CollectionsUtil.firstNotNull(departmentToNode.get(departmentEntity),departmentToNodeLast.get(departmentEntity));
	}

	/**
	 * Installation id of each department node -> department id.
	 * Empty if this is not a chain.
	 */
	@org.jetbrains.annotations.NotNull
	public Map<String, UUID> buildInstallationIdRmsMap()
	{
		// Outside the chain edition this returns an empty map even if departmentToNode has
		// entries. Keys are formatted installation ids, so two nodes that share an id leave only
		// the entry put last in iteration order.
		if (!isChain())
			return Maps.newHashMap();

		Map<String, UUID> result = Maps.newHashMap();
		for (Map.Entry<DepartmentEntity, ServerNode> entry : departmentToNode.entrySet())
		{						
			DepartmentEntity rms = entry.getKey();
			ServerNode rmsNode = entry.getValue();
			// Map installationId to UUID of department 
			result.put(rmsNode.getInstallationId().format(), Guid.toUUID(rms.getId()));					
		}				
		return result;
	}

	public static boolean isChain()
	{
		return EditionManager.getInstance().current().isChain();
	}

	public static ServerInstance getCurrent()
	{
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// Runs the lookup inside callTransacted. getCurrentUnsafe performs the same lookup without
		// that wrapper.
		return em.callTransacted(() -> em.getSingleton(ServerInstance.class));
	}

	/**
	 * Reads the singleton without wrapping it in a transaction.
	 *
	 * @return current server instance
	 */
	public static ServerInstance getCurrentUnsafe()
	{
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		return em.getSingleton(ServerInstance.class);
	}

	public boolean isWellFormed()
	{
		// True in the chain edition or when replication is effectively off. Otherwise the node
		// must be registered and have a chain node. Because of short-circuiting, getChainNode is
		// reached only when registered is true, so its not-registered exception cannot be thrown
		// from here.
		return
			isChain() ||
			!RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication() ||
            (isRegistered() && getChainNode() != null);
	}

    /**
     * Checks if this node is registered on any chain
     *
     * @return is chain-bound RMS
     */
    public boolean isReplicatingRMS()
    {
        // Reads the field directly, so unlike getChainNode this check neither creates a node nor
        // throws.
        return !ServerInstance.isChain() && chainNode != null;
    }

    public boolean isStandaloneRms()
    {
        // Also requires the node to be unregistered. A registered RMS with no chain node is
        // therefore neither replicating nor standalone.
        return !ServerInstance.isChain() && chainNode == null && !registered;
    }
}
