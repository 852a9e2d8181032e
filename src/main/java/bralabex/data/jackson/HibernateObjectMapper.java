/*
 * Jackson ObjectMapper for Hibernate entities that leaves null properties out of the JSON and
 * registers the Hibernate 5 module built by createHibernateModule.
 */
package bralabex.data.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;

public class HibernateObjectMapper extends ObjectMapper {

	public HibernateObjectMapper() {
		super();
		setSerializationInclusion(JsonInclude.Include.NON_NULL);
		registerModule(createHibernateModule());
	}
	
	public static Hibernate5Module createHibernateModule() {
		// Lazy associations that were never loaded are written as just their identifier. Because
		// the transient-annotation feature is off, the module does not skip @Transient members.
		return new Hibernate5Module()
			.enable(Hibernate5Module.Feature.SERIALIZE_IDENTIFIER_FOR_LAZY_NOT_LOADED_OBJECTS)
			.disable(Hibernate5Module.Feature.USE_TRANSIENT_ANNOTATION);
	}
	
}
