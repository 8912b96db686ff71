package resto.chain.production;

import resto.db.DataClassEntityField;

/** What {@link PreparedRegisterCache} keeps for one product on one store (workshop). */
@DataClassEntityField
public class PreparedRegisterCacheItem {
}
