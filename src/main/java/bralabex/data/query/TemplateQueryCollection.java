/*
 * JAXB root element for one query XML file, whose query child elements are bound into the queries
 * list. TemplateQueriesHolder checks that list for null before reading it. add lets collections be
 * built in code.
 */
package bralabex.data.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class TemplateQueryCollection {

	private List<TemplateQuery> queries;

	@XmlElement(name = "query")
	public List<TemplateQuery> getQueries() {
		return queries;
	}

	public void setQueries(List<TemplateQuery> queries) {
		this.queries = queries;
	}

	/**
	 * Creates the list on first use and returns this for chaining.
	 */
	public TemplateQueryCollection add(TemplateQuery query) {
		if (queries == null) {
			queries = new ArrayList<>();
		}
		queries.add(query);
		return this;
	}

}
