/*
 * Reads XML into an object of the given class through JAXB, from bytes or from a file; both
 * methods build a new JAXBContext for the type on every call and cast the unmarshalled result to
 * the type unchecked.
 */
package bralabex.core.xml;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public abstract class JaxbUtils {

	@SuppressWarnings("unchecked")
	public static <T> T unmarshal(Class<T> type, byte[] xml) throws JAXBException {
		return (T) JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new ByteArrayInputStream(xml));
	}

	@SuppressWarnings("unchecked")
	public static <T> T unmarshal(Class<T> type, File xml) throws JAXBException {
		return (T) JAXBContext.newInstance(type).createUnmarshaller().unmarshal(xml);
	}
}
