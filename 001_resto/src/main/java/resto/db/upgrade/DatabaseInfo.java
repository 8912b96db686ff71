/*
 * Holds basic facts about a named database: its id, creation date, recovery model and state. The
 * connection constructor reads them from sys.databases by name unless the connection is
 * PostgreSQL. The PostgreSQL branch and the name-only constructor both fill the same placeholders:
 * id -1, a copy of DateUtils.MIN_DATE, and "n/a" for both strings.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.Date;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.utils.DateUtils;

public class DatabaseInfo {

    private String databaseName;

    private int databaseId;

    private Date createDate;

    private String recoveryModel;

    private String state;

    public DatabaseInfo(final String dbName, final Connection connection) {
        databaseName = dbName;
        if (DBUtil.isPostgreSQL(connection)) {
            databaseId = -1;
            // A copy is stored rather than the shared constant itself.
            createDate = DateUtils.copyDate(DateUtils.MIN_DATE);
            recoveryModel = "n/a";
            state = "n/a";
        } else {
            new QueryBuilder("select * from sys.databases where name=?", databaseName).executeQuery(connection, resultSet -> {
                // If no row has this name, the fields keep Java defaults instead of the
                // placeholders: id 0 and null date, recovery model and state.
                if (resultSet.next()) {
                    databaseId = resultSet.getInt("database_id");
                    createDate = resultSet.getDate("create_date");
                    recoveryModel = resultSet.getString("recovery_model_desc");

                    state = resultSet.getString("state_desc");
                }
            });
        }
    }

    public DatabaseInfo(final String dbName) {
        databaseName = dbName;
        databaseId = -1;
        createDate = DateUtils.copyDate(DateUtils.MIN_DATE);
        recoveryModel = "n/a";
        state = "n/a";
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getRecoveryModel() {
        return recoveryModel;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getState() {
        return state;
    }
}
