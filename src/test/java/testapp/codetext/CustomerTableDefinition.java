/*
 * Presents t_customer as the code table customerTable, keyed by id; a customer named Ann gets both
 * text and name T-Ann.
 */
package testapp.codetext;

import bralabex.data.codetext.CodeTextTableDefinition;

/** The customers as a code table, their names prefixed. */
public class CustomerTableDefinition extends CodeTextTableDefinition {
	private static final long serialVersionUID = 1L;

	public CustomerTableDefinition() {
		setName("customerTable");
		setSql("select id, id as code, concat('T-', name) as text, concat('T-', name) as name from t_customer order by id");
	}
}
