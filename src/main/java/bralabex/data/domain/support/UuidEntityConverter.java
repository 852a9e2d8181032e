package bralabex.data.domain.support;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;

import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;

/**
 * Converts between {@link UuidEntity} instance and {@link UuidEntity#getId()} string instance(using
 * {@link UuidEntity#getId()} as the unique key)
 * <p>
 * 
 */
public class UuidEntityConverter implements GenericConverter {

	@Resource
	protected CommonDao readWriteDao;

	/**
	 * @see org.springframework.core.convert.converter.GenericConverter#getConvertibleTypes()
	 */
	@Override
	public Set<ConvertiblePair> getConvertibleTypes() {
		// The capacity is only a sizing hint, since two pairs are added.
		Set<ConvertiblePair> pairs = new HashSet<ConvertiblePair>(3);
		pairs.add(new ConvertiblePair(String.class, UuidEntity.class));
		pairs.add(new ConvertiblePair(UuidEntity.class, String.class));
		return pairs;
	}

	/**
	 * @see org.springframework.core.convert.converter.GenericConverter#convert(java.lang.Object, org.springframework.core.convert.TypeDescriptor, org.springframework.core.convert.TypeDescriptor)
	 */
	@Override
	public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
		// Sources that ZStringUtils treats as empty convert to null in either direction.
		if (ZStringUtils.isEmpty(source)) {
			return null;
		}
		// The target type picks the direction. The else branch assumes the source is a UuidEntity.
		if (UuidEntity.class.isAssignableFrom(targetType.getType())) {
			return this.getTargetEntity(source, targetType);
		} else {
			return ((UuidEntity) source).getId();
		}
	}

	protected UuidEntity getTargetEntity(Object source, TypeDescriptor targetType) {
		// The target class (the element class for a collection's element) and source.toString()
		// are passed to the lookup as the entity class and id.
		Class<?> rawClass = targetType.getType();
		UuidEntity entity = this.readWriteDao.find(rawClass, source.toString());
		// An unknown id fails the conversion instead of yielding null.
		if (entity != null) {
			return entity;
		} else {
			throw new IllegalArgumentException(
					new StringBuilder().append("Could not find ").append(rawClass.getName()).append(" instance by id : ").append(source).toString());
		}
	}

}
