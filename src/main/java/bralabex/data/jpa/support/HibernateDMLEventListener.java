/*
 * Hibernate listener that logs each entity insert, update and delete at INFO level after it runs,
 * with entity name, id and property values. Inserts and deletes share one format: a VALUES line of
 * name=value pairs ended by '#'. Updates get one name:old=>new line per property. onPreUpdate
 * returns false, which never blocks an update.
 */
package bralabex.data.jpa.support;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Collection;
import java.util.Date;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.core.util.DatetimeScale;
import bralabex.data.domain.UuidEntity;

public class HibernateDMLEventListener implements PreUpdateEventListener, PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {

	/**
	 * Created with getClass(), so subclasses log under their own class name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private static final String OP_INSERT = "INSERT";
	private static final String OP_UPDATE = "UPDATE";
	private static final String OP_DELETE = "DELETE";

	/**
	 * Hibernate's post-action hook; returning false means the listener is not registered for
	 * post-commit handling.
	 */
	public boolean requiresPostCommitHanding(EntityPersister persister) {
		return false;
	}

	private String convertToString(Object value) {
		// Keeps log lines short. Dates use DatetimeScale.SECOND, entities print as SimpleName@id
		// (e.g. Order@42), collections and binary data become placeholders, and null prints as
		// "null".
		if (value instanceof Date)
			return DatetimeScale.SECOND.format((Date) value);
		else if (value instanceof UuidEntity)
			return value.getClass().getSimpleName() + "@" + ((UuidEntity) value).getId();
		else if (value instanceof Collection)
			return "<Collection>";
		else if (value instanceof byte[] || value instanceof Blob || value instanceof Clob)
			return "<binary>";
		else
			return value != null ? value.toString() : "null";
	}
	
	/**
	 * Attach calling context, which eases for tracing & debugging  
	 * @param sb
	 * @return
	 */
	protected StringBuilder appendCallingContext(final StringBuilder sb) {
		// Extension point for subclasses to prepend context. Both formatters keep writing to the
		// builder returned here, and the base version returns it unchanged.
		return sb;
	}

	private String formatInsertionOrDeletion(String op, EntityPersister persister, Serializable id, Object[] propertyValues) {

		final String[] propertyNames = persister.getPropertyNames();
		// The capacity is only an estimate, e.g. 5 properties give 5 * 10 + 80 = 130 chars; the
		// builder grows as needed.
		final StringBuilder sb = new StringBuilder(propertyNames.length * 10 + 80);

		// Produces e.g. "INSERT <entity name>{id=42}", then "VALUES:", then "name=x#qty=2#" on the
		// next line.
		appendCallingContext(sb)
			.append(op).append(' ').append(persister.getEntityName()).append("{id=").append(id.toString()).append("}").append('\n');
		sb.append("VALUES:").append('\n');
		for (int i = 0; i < propertyNames.length; i++) {
			sb.append(propertyNames[i]).append("=").append(convertToString(propertyValues[i])).append("#");
		}

		return sb.append('\n').toString();
	}

	private String formatUpdation(EntityPersister persister, Serializable id, Object[] oldValues, Object[] newValues, int[] dirtyIndice) {
		final String[] propertyNames = persister.getPropertyNames();
		final StringBuilder sb = new StringBuilder(newValues.length * 10 + 80);
		appendCallingContext(sb)
			.append(OP_UPDATE).append(' ').append(persister.getEntityName()).append("{id=").append(id.toString()).append("}").append('\n');
		sb.append("OLD/NEW VALUES:").append('\n');
		// Every property gets a line whether it changed or not, e.g. "qty:2=>3" and "name:x=>x".
		for (int i = 0; i < propertyNames.length; i++) {
			// the old state is absent for updates of detached entities
			Object oldValue = oldValues != null ? oldValues[i] : null;
			sb.append(propertyNames[i]).append(':').append(convertToString(oldValue)).append("=>").append(convertToString(newValues[i])).append('\n');
		}
		return sb.toString();
	}

	@Override
	public boolean onPreUpdate(PreUpdateEvent event) {
		// Hibernate vetoes the update only when this returns true.
		return false;
	}

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		// The isInfoEnabled check avoids building the message when INFO logging is off.
		if (logger.isInfoEnabled()) {
			logger.info(formatUpdation(
				event.getPersister(), 
				event.getId(), 
				event.getOldState(), 
				event.getState(), 
				event.getDirtyProperties()));
		}
	}

	@Override
	public void onPostInsert(PostInsertEvent event) {
		if (logger.isInfoEnabled()) {
			logger.info(formatInsertionOrDeletion(OP_INSERT, event.getPersister(), event.getId(), event.getState()));
		}
	}
	
	@Override
	public void onPostDelete(PostDeleteEvent event) {
		if (logger.isInfoEnabled()) {
			// The deleted state holds the values the row had before removal.
			logger.info(formatInsertionOrDeletion(OP_DELETE, event.getPersister(), event.getId(), event.getDeletedState()));
		}
	}

}
