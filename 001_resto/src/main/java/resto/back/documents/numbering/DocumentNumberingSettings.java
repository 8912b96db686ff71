/*
 * Stores which numbering template, by default "####", applies to one document type within one
 * corporated entity, and works out which departments that choice covers. The public constructor
 * gets a fresh Guid and saves at once, while each setter brackets its assignment with updating()
 * and update(). getDepartments derives its result from corporatedEntity alone on every call, so
 * setDepartments has nothing to store and ignores its argument.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DocumentNumberingSettings extends PersistedEntity implements MultiDepartmentableEntity {

  @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
  @NotNull
  @org.jetbrains.annotations.NotNull
  private CorporatedEntity corporatedEntity;

  @NotNull
  @org.jetbrains.annotations.NotNull
  private DocumentType documentType;

  /**
   * Template для нумерации
   */
  @DefaultString("####")
  @NotNull
  @org.jetbrains.annotations.NotNull
  private String template;

  @SuppressWarnings("UnusedDeclaration")
  protected DocumentNumberingSettings() {
  }

  /**
   * Creating an instance persists it, because save() runs as the last step once every non-null
   * field has been assigned.
   */
  public DocumentNumberingSettings(@org.jetbrains.annotations.NotNull CorporatedEntity corporatedEntity, @org.jetbrains.annotations.NotNull DocumentType documentType, @org.jetbrains.annotations.NotNull String template) {
    super(Guid.next());
    this.corporatedEntity = corporatedEntity;
    this.documentType = documentType;
    this.template = template;
    save();
  }

  @org.jetbrains.annotations.NotNull
  public CorporatedEntity getCorporatedEntity() {
    return corporatedEntity;
  }

  /**
   * Each setter calls updating() before and update() after the assignment, and this holds even
   * when the new value equals the old one.
   */
  public void setCorporatedEntity(@org.jetbrains.annotations.NotNull CorporatedEntity corporatedEntity) {
    updating();
    this.corporatedEntity = corporatedEntity;
    update();
  }

  @org.jetbrains.annotations.NotNull
  public DocumentType getDocumentType() {
    return documentType;
  }

  public void setDocumentType(@org.jetbrains.annotations.NotNull DocumentType documentType) {
    updating();
    this.documentType = documentType;
    update();
  }

  @org.jetbrains.annotations.NotNull
  public String getTemplate() {
    return template;
  }

  public void setTemplate(@org.jetbrains.annotations.NotNull String template) {
    updating();
    this.template = template;
    update();
  }

  @Nullable
  @Override
  public Set<DepartmentEntity> getDepartments() {
    // A Corporation yields null rather than a set, so callers must check for null before they
    // iterate.
    if (corporatedEntity instanceof Corporation) {
      return null;
    } else if (corporatedEntity instanceof DepartmentEntity) {
      // A single department is wrapped in a new mutable set, so callers can change the result
      // without touching this entity.
      return Sets.newHashSet((DepartmentEntity) getCorporatedEntity());
    } else {
      // For any other kind of entity, every non-deleted department is scanned, and its parent
      // chain is climbed until a parent equals corporatedEntity or the chain ends; for example,
      // with department D under group G under corporation C, settings for G include D. The break
      // stops the climb after the first match, and the result is an empty set when no department
      // lies below this entity.
      final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
      Set<DepartmentEntity> result = Sets.newHashSet();
      for (DepartmentEntity departmentEntity : entityManager.getAllNotDeletedCopy(DepartmentEntity.class)) {
        CorporatedEntity parent = departmentEntity.getParent();
        while (parent != null) {
          if (corporatedEntity.equals(parent)) {
            result.add(departmentEntity);
            break;
          }
          parent = parent.getParent();
        }
      }
      return result;
    }
  }

  /**
   * The departments come from corporatedEntity, so the value passed in is dropped.
   */
  @Override
  public void setDepartments(Set<DepartmentEntity> departments) {
    // do nothing
  }

  @Override
  protected String toStringOverride() {
    return String.format("%s ({%s,%s} -> \"%s\")", super.toStringOverride(), getCorporatedEntity(), getDocumentType(), getTemplate());
  }

}
