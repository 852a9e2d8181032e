/*
 * Holds the project-wide code-text settings: the shared select statement used by tables without
 * their own SQL, and the per-table definitions keyed by table name.
 */
package bralabex.data.codetext.support;

import java.util.Collections;
import java.util.Map;

import org.springframework.util.Assert;

public class ProjectCodeTextTableDefinitions {

	private String selectFromAllInOneStatement;
	/**
	 * Starts as an empty map so getDefinitions never returns null before setDefinitions is called.
	 */
	private Map<String, CodeTextTableDefinition> definitions = Collections.emptyMap();

	public String getSelectFromAllInOneStatement() {
		return selectFromAllInOneStatement;
	}

	public void setSelectFromAllInOneStatement(String selectFromAllInOneStatement) {
		this.selectFromAllInOneStatement = selectFromAllInOneStatement;
	}

	public Map<String, CodeTextTableDefinition> getDefinitions() {
		return definitions;
	}

	public void setDefinitions(Map<String, CodeTextTableDefinition> definitions) {
		Assert.notNull(definitions);
		this.definitions = definitions;

		// Each definition's name is overwritten with its map key, so the lookup name and the
		// definition name always match.
		for (Map.Entry<String, CodeTextTableDefinition> entry : definitions.entrySet()) {
			entry.getValue().setName(entry.getKey());
		}
	}

}
