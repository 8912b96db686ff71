/*
 * Persistent, root-cached entity for an agent that holds a localizable name plus a list of address
 * strings. Callers read the addresses as a read-only view and can only replace them as a whole
 * through setAddresses. That method rejects null input and wraps any real change in the base
 * entity's updating() and update() calls. toStringOverride renders the name followed by the
 * addresses.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Agent extends LocalizableNamePersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private volatile Collection<String> addresses = new ArrayList<String>();

    protected Agent() {
    }

    public Agent(Guid agentId, String name) {
        super(agentId, name);
    }

    @org.jetbrains.annotations.NotNull
    public Collection<String> getAddresses() {
        // A read-only view over the live list, so a view already handed out also shows later
        // changes made by setAddresses.
        return Collections.unmodifiableCollection(addresses);
    }

    public void setAddresses(@org.jetbrains.annotations.NotNull Collection<String> addresses) {
        if (addresses == null) {
            throw new IllegalArgumentException("addresses argument is null.");
        }
        if (addresses.contains(null)) {
            throw new IllegalArgumentException("addresses argument contains null items.");
        }
        // When the contents already match, no updating()/update() pair is issued, so repeating an
        // identical value causes no update.
        if (!this.addresses.equals(addresses)) {
            updating();
            // Copying before clear keeps the values when the argument is backed by this same list,
            // for example the view from getAddresses, which clear would otherwise empty before
            // addAll runs.
            Collection<String> newAddresses = new ArrayList<String>(addresses);
            this.addresses.clear();
            this.addresses.addAll(newAddresses);
            update();
        }
    }

    @Override
    protected String toStringOverride() {
        // Example: name "Bar" with addresses [a, b] gives "Bar (a, b)". With no addresses the
        // result is just "Bar".
        StringBuilder sb = new StringBuilder(getName());
        if ((addresses != null) && !addresses.isEmpty()) {
            boolean isFirstAddress = true;
            sb.append(" (");
            for (String address : addresses) {
                if (!isFirstAddress) {
                    sb.append(", ");
                }
                sb.append(address);
                isFirstAddress = false;
            }
            sb.append(")");
        }
        return sb.toString();
    }
}
