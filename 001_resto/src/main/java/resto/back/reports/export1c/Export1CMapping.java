/*
 * Holds the per-operation settings for the 1C export: which mapping each operation type uses and
 * which operation types are included. getInstance returns an existing stored instance, or builds
 * one with createDefault and saves it when none exists. All three map mutators and setIncluded
 * make their change between updating() and update(), so every edit to the two collections goes
 * through the entity's own update calls.
 */
package resto.back.reports.export1c;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Export1CMapping extends PersistedEntity {
	/**
	 * Operation type to its mapping; a type with no entry gives null from getMapping.
	 */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Map<Export1COperationType, Export1COperationMapping> mapping = new HashMap<Export1COperationType, Export1COperationMapping>();

	/**
	 * Operation types that are exported; a type not in the set counts as excluded.
	 */
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Set<Export1COperationType> includedOperations = new HashSet<Export1COperationType>();

	public Export1CMapping() {
		super(Guid.next());
	}

	/**
	 * When several stored instances exist, the one returned is whichever the collection from
	 * getAll yields first.
	 */
	public static Export1CMapping getInstance() {
		final EntityManager manager = RestoServiceLocator.get(EntityManager.class);
		final Collection<Export1CMapping> list = manager.getAll(Export1CMapping.class);
		if (list.isEmpty()) {
			// The default is saved before being returned, so a later call finds it rather than
			// making another.
			final Export1CMapping mapping = createDefault();
			mapping.save();
			return mapping;
		} else {
			return list.iterator().next();
		}
	}

	public void set(Export1COperationType operationType, Export1COperationMapping operationMapping) {
		updating();
		mapping.put(operationType, operationMapping);
		update();
	}

	/**
	 * Falls back to the type's own default mapping, the same value createDefault assigns.
	 */
	public void setDefault(Export1COperationType operationType) {
		updating();
		mapping.put(operationType, operationType.getDefaultMapping());
		update();
	}

	/**
	 * After removal, getMapping returns null for this type rather than its default.
	 */
	public void remove(Export1COperationType operationType) {
		updating();
		mapping.remove(operationType);
		update();
	}

	public Export1COperationMapping getMapping(Export1COperationType operationType) {
		return this.mapping.get(operationType);
	}

	public boolean isIncluded(Export1COperationType type) {
		return includedOperations.contains(type);
	}

	public void setIncluded(Export1COperationType type, boolean included) {
		updating();
		if (included) {
			includedOperations.add(type);
		} else {
			includedOperations.remove(type);
		}
		update();
	}

	/**
	 * Every value of Export1COperationType gets its default mapping and is marked included. The
	 * result is not saved here.
	 */
	public static Export1CMapping createDefault() {
		Export1CMapping mapping = new Export1CMapping();
		for (Export1COperationType operationType : Export1COperationType.values()) {
			mapping.set(operationType, operationType.getDefaultMapping());
			mapping.setIncluded(operationType, true);
		}
		return mapping;
	}
}
