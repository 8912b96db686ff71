/*
 * Keeps a terminal's set of restaurant sections, all from one group, and keeps both sides of the
 * section-terminal link in step. Adding a section from another group first unlinks the terminal
 * from every current section and empties the set. Add and remove wrap each change in the
 * terminal's updating and update calls.
 */
package resto.devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.config.RestaurantSection;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class RestaurantSectionSet {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<RestaurantSection> restaurantSections = new HashSet <>();

    @Nullable
    private Group group = null;

    private Terminal terminal;

    protected RestaurantSectionSet() {
    }

    public RestaurantSectionSet(Terminal terminal) { this.terminal = terminal; }

    public boolean contains(RestaurantSection section) { return restaurantSections.contains(section); }

    public int size() { return restaurantSections.size(); }

    public boolean add(RestaurantSection restaurantSection) {
        if (restaurantSections.contains(restaurantSection))
            return false;

        // Groups are compared by reference. For example, if the set holds A and B of group G1,
        // adding C of G2 unlinks A and B, leaves only C, and switches the group to G2.
        if (restaurantSection.getGroup() != group) {
            for (RestaurantSection section : new ArrayList<>(restaurantSections))
                section.removeTerminal(terminal);
            restaurantSections.clear();

            group = restaurantSection.getGroup();
        }

        restaurantSections.add(restaurantSection);
        terminal.updating();
        restaurantSection.addTerminal(terminal);
        terminal.update();
        return true;
    }

    public boolean remove(RestaurantSection section) {
        if (restaurantSections.remove(section)) {
            terminal.updating();
            section.removeTerminal(terminal);
            // The group is reset after the last section is removed, so the next add may come from
            // any group.
            if (restaurantSections.isEmpty())
                group = null;
            terminal.update();
            return true;
        }
        return false;
    }

    public void clear() {
        // Unlike remove, this neither calls removeTerminal nor signals the terminal.
        for (RestaurantSection section : new ArrayList<>(restaurantSections))
            restaurantSections.remove(section);
        group = null;
    }

    @Nullable
    public Group getGroup() {
        return group;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getRestaurantSections() {
        return Collections.unmodifiableSet(restaurantSections);
    }

}
