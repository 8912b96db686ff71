/*
 * Persistent description of one server node: either a chain node, or an RMS node that may be bound
 * to a department. setRmsDepartment clears the chain flag when it assigns a department, and
 * setChain(true) clears the department, which keeps the two apart. Factory methods give each new
 * node a fresh Guid, and createCurrentNode picks the kind by edition. A node can be built from a
 * ServerNodeInfo, whose installation id string is converted to a Guid, and exported back as a
 * ByValue-wrapped info.
 */
package resto.replication;

import com.google.common.base.Function;

import java.util.Objects;
import java.util.SortedSet;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.log4j.RestoLogger;

/**
 * Represents working station on restaurant.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerNode extends PersistedEntity
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Converts server node to its department (null for a chain node).
	 */
	public final static Function<ServerNode, DepartmentEntity> FUNCTION_RMS_DEPARTMENT = node -> node.isChainNode() ? null : node.getRmsDepartment();

    @Nullable
    @SuppressWarnings("unused")
    private DepartmentEntity rmsDepartment = null;

    /**
     * Old-format installation ids are converted in {@link #parseOldInstallationId(String)}
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid installationId = Guid.EMPTY;

	/**
	 * If true, this ServerNode is a chain node.
	 */
	private boolean chain;

	@Nullable
	private String host;

    @Nullable
	private String version;

	@Nullable
	private SortedSet<String> modelChangeSet;

	/**
	 * Для hibernate.
	 */
	@SuppressWarnings({"UnusedDeclaration", "unused"})
	protected ServerNode()
	{
	}

	/**
	 * Создает новую ноду на сервере
	 */
    @SuppressWarnings("unused")
    public ServerNode(Guid id)
	{
		super(id);
	}

	/**
	 * Создает новую ноду на сервере
	 */
	public ServerNode(ServerNodeInfo serverNodeInfo)
	{
		this(serverNodeInfo.getId());
		// Only the creation time, local id and installation id are taken from the info.
		// Department, chain flag, host, version and change set are left untouched.
		copyFields(serverNodeInfo);
	}

	public void copyFields(@org.jetbrains.annotations.NotNull ServerNodeInfo serverNodeInfo)
	{
		setCreated(serverNodeInfo.getCreated());
		setLocalId(serverNodeInfo.getLocalId());
		setInstallationId(parseOldInstallationId(serverNodeInfo.getInstallationId()));
	 }

	@org.jetbrains.annotations.NotNull
	public ByValue<ServerNodeInfo> toByValueInfo()
	{
		return ByValue.wrap(new ServerNodeInfo(this));
	}

	@Override
	public Guid getGuid()
	{
		return super.getId();
	}

	/**
	 * Same as getRmsDepartment, but returns null for a chain node instead of failing.
	 */
	@Nullable
	public DepartmentEntity getSingleDepartmentOrNull()
	{
		if (isChainNode())
			return null;
		return getRmsDepartment();
	}

	public boolean isRegistered()
	{
		// A chain node counts as registered even though it has no department.
		return chain || rmsDepartment != null;
	}

	@org.jetbrains.annotations.NotNull
	public DepartmentEntity getRmsDepartmentStrict()
	{
        // Goes through getRmsDepartment, so a chain node fails with IllegalStateException before
        // the null check is reached.
        DepartmentEntity result = getRmsDepartment();
		if (result == null)
			throw new RmsHasNoDepartmentException("This RMS node has no department. Probably RMS is not initialized");
		return result;
	}

    @Nullable
    public DepartmentEntity getRmsDepartment()
    {
        if(chain)
            throw new IllegalStateException("Department is not available for chain node");
        return rmsDepartment;
    }

	public void setRmsDepartment(@Nullable DepartmentEntity rmsDepartment)
	{
		this.updating();
		this.rmsDepartment = rmsDepartment;
		// Assigning a department clears the chain flag. Assigning null leaves the flag as it is.
		if (rmsDepartment != null)
			chain = false;
		this.update();
	}

	public void setChain(boolean chain)
	{
		// setRmsDepartment(null) runs its own updating/update pair first, so the department is
		// cleared before the flag is set.
		if (chain)
			setRmsDepartment(null);

		this.updating();
		this.chain = chain;
		this.update();
	}

	/**
	 * Converts an installation id string to a Guid: either a UUID string or, otherwise,
	 * a name-based Guid.
	 *
	 * @param installationIdString - old installation id
	 * @return - Guid of such installationId
	 */
	@org.jetbrains.annotations.NotNull
	public static Guid parseOldInstallationId(@org.jetbrains.annotations.NotNull String installationIdString)
	{
        // An empty string yields Guid.EMPTY, and a UUID-formatted string is parsed directly. Any
        // other string makes parseUUID throw RestoException and is mapped to a name-based Guid
        // instead.
        if (installationIdString.isEmpty())
        {
            return Guid.EMPTY;
        }
		try
		{
			return Guid.parseUUID(installationIdString);
		}
		catch (RestoException ignored_exception)
		{
			Guid guid = Guid.named(installationIdString);
			LOG.debug.format("Mapping old installationId to Guid: '%s' -> '%s'", installationIdString, guid);
			return guid;
		}
	}

	@org.jetbrains.annotations.NotNull
	public Guid getInstallationId()
	{
		return installationId;
	}

	public void setInstallationId(@org.jetbrains.annotations.NotNull Guid installationId)
	{
		// When the ids are equal, no updating/update cycle is started.
		if (!Objects.equals(this.installationId, installationId))
		{
			updating();
			this.installationId = installationId;
			update();
		}
	}

	public boolean containsDepartment(DepartmentEntity department)
	{
		// A chain node contains every department. For an RMS node, Objects.equals also lets a null
		// argument match a node that has no department.
		return isChainNode() || Objects.equals(getRmsDepartment(), department);
	}

    public boolean isChainNode()
    {
        return chain;
    }

	/**
	 * Создает новую рабочую станцию.
	 * @param department рестора.
	 */
	public static ServerNode newRMSNode(@Nullable DepartmentEntity department)
	{
		// With a null department the chain flag keeps its false default, so the node is an
		// unregistered RMS node. createCurrentNode produces exactly this for non-chain editions.
		ServerNode result = new ServerNode(Guid.next());
		result.setRmsDepartment(department);
		return result;
	}

	/**
	 * Создает новую рабочую станцию.
	 */
	public static ServerNode newChainNode()
	{
		ServerNode result = new ServerNode(Guid.next());
		result.setChain(true);
		return result;
	}

	static ServerNode createCurrentNode()
	{
		return EditionManager.getInstance().current().isChain() ? newChainNode() : newRMSNode(null);
	}

	@Nullable
	public String getHost()
	{
		return host;
	}

	public void setHost(@Nullable String host)
	{
		updating();
		this.host = host;
		update();
	}

    @Nullable
	public String getVersion()
	{
		return version;
	}

	public void setVersion(@Nullable String version)
	{
		updating();
		this.version = version;
		update();
	}

	@Nullable
	public SortedSet<String> getModelChangeSet()
	{
		return modelChangeSet;
	}

	public void setModelChangeSet(@Nullable SortedSet<String> modelChangeSet)
	{
		updating();
		this.modelChangeSet = modelChangeSet;
		update();
	}

    @Override
    protected String toStringOverride()
    {
        // Reads the fields directly instead of calling getRmsDepartment, so printing a chain node
        // never throws. It shows "chain", the department name, or "Unknown RMS".
        return String.format(
            "%s '%s'"
            , super.toStringOverride()
            , chain ? "chain" : (rmsDepartment != null ? rmsDepartment.getName() : "Unknown RMS")
        );
    }

}
