package bralabex.data.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import bralabex.core.util.WamUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.util.ZEntityUtils;

/**
 * Adapter para ser usado na marshalling de associacoes.
 * 
 */
public class EntityIdentifierAdapter extends XmlAdapter<String, UuidEntity> {

    /**
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
     *
     * @param data the data carried by the property corresponding to this tag.
     * @return the corresponding {@link bralabex.data.domain.UuidEntity uuid entity} 
     *      after the <code>data</code> was parsed.
     */
    @Override
    public UuidEntity unmarshal(String data) throws Exception {
        if (ZStringUtils.isEmpty(data)) {
            return null;
        }
        UuidEntity entity = null;
        // try to instantiate the entity
        try {
            int pos = data.indexOf(',');
            // Splits at the first comma, so the id may contain commas but the class name cannot. A
            // comma first or last leaves a side empty and is rejected, e.g. "a.B,42" gives class
            // "a.B" and id "42".
            if (pos > 0 && pos < data.length()-1) {
                // build it
                String className = data.substring(0, pos);
                String id = data.substring(pos+1);
                // Names are resolved through the class loader of UuidEntity; only a UuidEntity
                // class is instantiated.
                Class<?> entityClass = ZReflectionUtils.resolveClassName(className, UuidEntity.class.getClassLoader());
                if (UuidEntity.class.isAssignableFrom(entityClass)) {
                    entity = ZEntityUtils.newEntityWithId(entityClass, id);
                }
            }
        } catch (Exception e) {
            // pass
        }
        // Any failure above, whether a bad format, an unresolvable or non-entity class or a failed
        // instantiation, ends here as one IllegalArgumentException carrying the raw input.
        if (entity == null ) {
            //throw an exception
            throw new IllegalArgumentException(getClass().getSimpleName() + 
                " only accepts 'entityClass,id', but the given is : " + data);
        }
        return entity;
    }

    /**
     * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
     *
     * @param object the object in the property corresponding to this tag.
     * @return the corresponding <code>String</code> value to be saved in the XML 
     * file.
     */
    @Override
    public String marshal(UuidEntity object) throws Exception {
        // An entity without an id writes an empty string, which unmarshal reads back as null.
        if (object == null || object.getId() == null) {
            return "";
        }
        Class<?> cls = WamUtils.findConcreteClass(object.getClass(), true);
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getName()).append(",").append(object.getId());
        return sb.toString();
    }

}
