/*
 * Estimates how close an MS SQL Server Express database is to its edition's data-size limit, and
 * reports a warning or fatal watchdog result. The first performCheck call runs init under the
 * monitor. init picks the limit from the server version string, derives warning and critical byte
 * thresholds from configured percentages, and fixes the start date used for growth estimates. Each
 * later call reads the used data-file size through the monitoring connection and compares it with
 * the thresholds. It then extrapolates the remaining days from the average daily growth since that
 * start date. Other database vendors and non-Express editions leave the checker disabled, so it
 * always returns SUCCESS.
 */
package resto.watchdog;

import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.ItemSaleEvent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.DbVendorVersion;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.db.upgrade.DatabaseInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Для экспресс-издания МС SQL сервера действует ограничение размера данных БД,
 * зависящее от версии сервера.
 * Чтобы вовремя предупредить пользователя о скором достижении такого ограничения, введена
 * проверка текущего размера БД и оценка количества дней, за которое ограничение может быть достигнуто.
 * Пороги предупреждения и критической ошибки задаются в процентах от ограничения для экспресс издания.
 */
public class SqlExpressEditionChecker extends AbstractWatchDogChecker
{
	private static final RestoLogger LOG = RestoLogger.getLogger();
	/**
	 * Limits are in bytes. The final long operand promotes the product to long, so 10 GiB =
	 * 10737418240 bytes does not overflow int.
	 */
	private static final long DEFAULT_EXPRESS_DATA_LIMIT = 10 * 1024 * 1024 * 1024l;//10 ГБ - лимит микрософта умолчанию
	private static final long MSSQL2005_EXPRESS_DATA_LIMIT = 4 * 1024 * 1024 * 1024l;//для версий до 2008 R2 - лимит для данных составляет 4 ГБ
	private static final long MSSQL2008_EXPRESS_DATA_LIMIT = 4 * 1024 * 1024 * 1024l;
	private static final long MSSQL2008R2_EXPRESS_DATA_LIMIT = 10 * 1024 * 1024 * 1024l;//начиная с 2008R2 лимит 10ГБ
	private static final long MSSQL2012_EXPRESS_DATA_LIMIT = 10 * 1024 * 1024 * 1024l;
	private static final long MSSQL2014_EXPRESS_DATA_LIMIT = 10 * 1024 * 1024 * 1024l;
	private static final long MSSQL2016_EXPRESS_DATA_LIMIT = 10 * 1024 * 1024 * 1024l;
	
	/**
	 * initialized becomes true only after init finishes. A database connection failure leaves it
	 * false, so the next check retries init. enabled is set only when an Express edition is
	 * detected.
	 */
	private boolean initialized = false;
	private boolean enabled = false;
	private Date systemStartupDate = null;
	/**
	 * The limit and both thresholds are in bytes and are set only by init for an Express edition.
	 */
	private long maxDatabaseSize;
	private long criticalDatabaseSize;
	private long warningDatabaseSize;
	@NotNull
	private final RestoProperties restoProperties;
	private final Object monitor = new Object();
	
	public SqlExpressEditionChecker(@NotNull RestoProperties restoProperties) {
		super();
		this.restoProperties = restoProperties;
		// Inherited flag: this check is not run while the system is starting.
		canRunWhileStarting=false;
	}
	
	@Override
	public CheckResult performCheck() {
		// The monitor serializes checks, so two callers cannot run init at the same time or read
		// threshold fields that init is still writing.
		synchronized (monitor) {
			if (!initialized) {
				try {
					init();
				} catch (RuntimeException e) {
					if (!RestoException.hasCauseOfType(e, SQLException.class)) {
						// Ошибки, не связанные с подключением к БД, пробрасываем дальше
						throw e;
					}
					// Connection problems are only logged. initialized stays false, and the check
					// reports success until a later call manages to initialize.
					LOG.warn.format(e, "Cannot connect to database to check express edition constraints");
				}
			}
			if (!initialized || !enabled)
				return CheckResult.SUCCESS;
			// The helper's size is scaled by 1024*1024 to bytes so it can be compared with the
			// byte thresholds; for example, 8192 MiB becomes 8589934592.
			long databaseSize = 1024 * 1024 * HibernateSession.exec(() -> {
				String dbName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
				return DBUtil.callReadonly(RestoDataSource.MONITORING_CONNECTION,
						connection -> SqlServerHelper.getUsedDatabaseDataFileSize(connection, dbName));
			});
			if (databaseSize >= warningDatabaseSize) {
				long freeSize = maxDatabaseSize - databaseSize;
				// Линейная экстраполяция: свободное место делится на средний прирост размера БД
				// за день с момента начала использования системы.
				long estimatedLifeDays = freeSize * getElapsedDays() / databaseSize;
				// Critical needs strictly more than the critical threshold, while a warning
				// already starts when the size equals the warning threshold.
				boolean critical = databaseSize > criticalDatabaseSize;
				String messageRestrictions = LocalizationUtil
						.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_RESTRICTIONS,
								FileUtil.formatSizeAsMegabytes(maxDatabaseSize));
				String dbSizeStr = FileUtil.formatSizeAsMegabytes(databaseSize);
				return generateResult(estimatedLifeDays, critical, messageRestrictions, dbSizeStr);
			}
			return CheckResult.SUCCESS;
		}
	}
	
	/**
	 * Fatal results carry only the limit text and the size error; warnings also add the estimated
	 * remaining days. The parts are joined with single spaces.
	 */
	private CheckResult generateResult(long estimatedLifeDays, boolean critical, String messageRestrictions,
									   String dbSizeStr) {
		if (critical) {
			return new CheckResult(ProblemSeverity.FATAL,
					Joiner.on(" ").join(messageRestrictions,
							LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_MAX_DBSIZE_ERROR,
									dbSizeStr)));
		} else {
			return new CheckResult(ProblemSeverity.WARNING,
					Joiner.on(" ").join(messageRestrictions,
							LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_DBSIZE_WARNING,
									dbSizeStr),
							LocalizationUtil
									.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_ESTIMATED_LIFEDAYS,
											estimatedLifeDays)));
		}
	}
	/**
	 * Whole days between the start date fixed in init and now, used as the time span of the growth
	 * estimate.
	 */
	private int getElapsedDays() {
		return DateUtils.getDaysBetween(systemStartupDate, new Date());
	}
	
	/**
	 * Получение параметров подключения и настроек
	 */
	private void init() {
		// Other vendors have no Express limit, so init is marked done and enabled stays false.
		if (restoProperties.getDbVendor()!= DbVendor.MSSQL) {
			initialized = true;
			return;
		}
		HibernateSession.exec(() -> {
			// The version string is upper-cased with the root locale so the substring tests below
			// match regardless of case.
			String version = DbVendorVersion.get().toUpperCase(Locale.ROOT);
			if(LOG.isDebugEnabled())
				LOG.debug(String.format("Database version: %s", version));
			if (version.contains("EXPRESS EDITION")) {
				// Newer years are tested first, and the 2008 test excludes R2, so a string
				// mentioning 2008 R2 gets the 10 GiB limit. An Express edition with none of these
				// years falls back to the default limit.
				if(version.contains("2016"))
					maxDatabaseSize = MSSQL2016_EXPRESS_DATA_LIMIT;
				else if(version.contains("2014"))
					maxDatabaseSize = MSSQL2014_EXPRESS_DATA_LIMIT;
				else if(version.contains("2012"))
					maxDatabaseSize = MSSQL2012_EXPRESS_DATA_LIMIT;
				else if(version.contains("2008 R2"))
					maxDatabaseSize = MSSQL2008R2_EXPRESS_DATA_LIMIT;
				else if(version.contains("2008") && !version.contains("R2"))
					maxDatabaseSize = MSSQL2008_EXPRESS_DATA_LIMIT;
				else if(version.contains("2005"))
					maxDatabaseSize = MSSQL2005_EXPRESS_DATA_LIMIT;
				else  maxDatabaseSize = DEFAULT_EXPRESS_DATA_LIMIT;
				
				enabled = true;
				systemStartupDate = defineSystemStartupDate();
				int warningPercent = restoProperties.getDbSqlExpressWarningFillPercent();
				int fatalPercent = restoProperties.getDbSqlExpressFatalFillPercent();
				// Percentages are applied in long arithmetic; for example, 80% of 10737418240 is
				// 8589934592 bytes. Values over 100 are only logged, not clamped.
				warningDatabaseSize = maxDatabaseSize * warningPercent / 100;
				criticalDatabaseSize = maxDatabaseSize * fatalPercent / 100;

				if (warningPercent > 100) {
					LOG.error.format("Database warning fill percent is too high: %s", warningPercent);
				}
				if (fatalPercent > 100) {
					LOG.error.format("Database fatal fill percent is too high: %s", fatalPercent);
				}
			}
			if (enabled && LOG.isDebugEnabled())
				LOG.debug(String.format(
						"Express edition database size checker enabled, warning level %s%% (%s MiB), fatal level %s%% (%s MiB)",
						restoProperties.getDbSqlExpressWarningFillPercent(),
						FileUtil.formatSizeAsMegabytes(warningDatabaseSize),
						restoProperties.getDbSqlExpressFatalFillPercent(),
						FileUtil.formatSizeAsMegabytes(criticalDatabaseSize)));
			else
				LOG.debug("Express edition database size checker disabled");

		});
		// Reached only if the session block completed without throwing.
		initialized = true;
	}
	
	@NotNull
	private Date defineSystemStartupDate() {
		// The start date prefers the earliest sale, then the database creation date, then now.
		// Falling back to now yields zero elapsed days.
		Date firstSaleDate = tryGetFirstSaleDate();
		if (firstSaleDate != null)
			return firstSaleDate;
		Date dbCreatedDate = tryGetDBCreationDate();
		if (dbCreatedDate != null)
			return dbCreatedDate;
		return new Date();
	}
	
	@Nullable
	private Date tryGetFirstSaleDate() {
		try {
			// Takes the minimum sale date across ItemSaleEvent records. Any runtime failure is
			// logged and treated as an unknown date.
			return HibernateUtil.fetch(ItemSaleEvent.class, null, ItemSaleEvent.DATE.typedMin());
		} catch (RuntimeException e) {
			LOG.warn.format(e, "Failed to get date of system's first usage from sales.");
			return null;
		}
	}
	
	@Nullable
	private Date tryGetDBCreationDate() {
		try {
			// Only RestoException is caught here. It is logged, and the caller then falls back to
			// the current date.
			String userName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
			return new DatabaseInfo(userName, HibernateSession.getJDBCConnection()).getCreateDate();
		} catch (RestoException e) {
			LOG.error.format(e, "Failed to get date of database creation.");
			return null;
		}
	}
	
}
