/*
 * Registers the code table division over the 15-digit codes of t_division, sorted by code, with no
 * hierarchy lengths set.
 */
package testapp.codetext;

import bralabex.data.codetext.CodeTextTableDefinition;

/** Administrative divisions with 15-digit codes. */
public class DivisionDefinition extends CodeTextTableDefinition {
	private static final long serialVersionUID = 1L;

	public DivisionDefinition() {
		setName("division");
		setSql("select code, text from t_division order by code");
	}
}
