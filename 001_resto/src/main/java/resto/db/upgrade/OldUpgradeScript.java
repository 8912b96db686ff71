package resto.db.upgrade;

/**
 * A script that runs on every upgrade where it is configured and is never recorded in
 * UpgradeScripts (see UpgradeManager).
 */
public abstract class OldUpgradeScript extends UpgradeScript {
}
