/*
 * A line of an incoming service document. It passes its number, product, price, amount, sum, price
 * and amount units, owning document and optional account straight to the ServiceItem base, typed
 * to IncomingService. The item's account becomes the destination of the main transaction only when
 * the document sets no revenue account of its own.
 */
package resto.back.store.services;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.LoadedDocuments;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.RootCachedEntity;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class IncomingServiceItem extends ServiceItem<IncomingService> {
	public IncomingServiceItem(
			int num, 
			@NotNull Product product, 
			BigDecimal price, 
			BigDecimal amount, 
			BigDecimal sum, 
			MeasureUnit priceUnit, 
			MeasureUnit amountUnit, 
			@NotNull IncomingService invoice,
			@Nullable Account account) {
		super(num, product, price, amount, sum, priceUnit, amountUnit, invoice, account);
	}
	
	/**
	 * The no-argument constructor sets no fields; all values come from the base's defaults.
	 */
	public IncomingServiceItem(){}
}
