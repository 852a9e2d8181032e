/*
 * JAXB-bound query: the id and isSql attributes plus the statement text as the element body, with
 * isSql defaulting to true. setStatement also scans the text for template markers, so callers can
 * tell whether the statement needs rendering. getTemplateFileName gives the file name under which
 * StatementResolver stores the statement.
 */
package bralabex.data.query;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class TemplateQuery {

	private String id;
	private String statement;
	private boolean isSql = true;
	/**
	 * Never bound by JAXB, which uses the getters here, and recomputed on every setStatement.
	 */
	private transient boolean isFmTagSpecified;

	@Override
	public String toString() {
		return new StringBuilder("query[").append(id).append("]").toString();
	}

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlValue
	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
		isFmTagSpecified = false;
		if (statement != null) {
			char[] chs = statement.toCharArray();
			// Stops one character early so chs[i + 1] stays in range: "a ${x}" and "[#if" set the
			// flag, while "a $" and "[x]" leave it false.
			for (int i = 0; i < chs.length - 1; i++) {
				switch (chs[i]) {
				case '$':
					if (chs[i + 1] == '{') {
						isFmTagSpecified = true;
						return;
					}
					break;
				case '[':
					if (chs[i + 1] == '#') {
						isFmTagSpecified = true;
						return;
					}
					break;
				}
			}
		}
	}

	@XmlAttribute
	public boolean getIsSql() {
		return isSql;
	}

	public void setIsSql(boolean isSql) {
		this.isSql = isSql;
	}

	boolean isFmTagSpecified() {
		return isFmTagSpecified;
	}

	/**
	 * For example id "findUsers" maps to "findUsers.txt"; a null id throws here.
	 */
	String getTemplateFileName() {
		return id.concat(".txt");
	}

}
