/*
 * Holds string preferences in a HashMap keyed by name, plus a jsVarName that only the public
 * constructor sets. setPreference overwrites any earlier value for the same name, and
 * removePreference does nothing when the name is absent. getPreference returns null for a name
 * that was never set.
 */
package resto.front;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class PreferencesStorage {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String > preferences = new HashMap<>();
    private String jsVarName;

    protected PreferencesStorage() {}

    public PreferencesStorage(String jsVarName) {
        this.jsVarName = jsVarName;
    }

    @org.jetbrains.annotations.NotNull
    protected Map<String, String> getPreferences() {
        return preferences;
    }

    public void setPreference(String name, String value) {
        preferences.put(name, value);
    }

    public void removePreference(String name) {
        preferences.remove(name);
    }

    public String getPreference(String name) {
        return preferences.get(name);
    }
}
