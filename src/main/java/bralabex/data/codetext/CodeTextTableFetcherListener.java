/*
 * Builds a CodeTextTable for a definition; as an Ordered type, listeners can be sorted by their
 * order value.
 */
package bralabex.data.codetext;

import org.springframework.core.Ordered;

public interface CodeTextTableFetcherListener extends Ordered,Comparable<Ordered> {

	public CodeTextTable instantiate(CodeTextTableDefinition definition);
	
}
