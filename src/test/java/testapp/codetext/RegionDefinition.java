/*
 * Registers region over t_region; the lengths 2, 2, 2 match its codes, where 11, 1101 and 110101
 * each add one level.
 */
package testapp.codetext;

import bralabex.data.codetext.CodeTextTableDefinition;

/** A hierarchy of codes 2 + 2 + 2 long, read with its own SQL. */
public class RegionDefinition extends CodeTextTableDefinition {
	private static final long serialVersionUID = 1L;

	public RegionDefinition() {
		setName("region");
		setSql("select id, code, text from t_region order by code");
		setHierarchyLengths(new int[] { 2, 2, 2 });
	}
}
