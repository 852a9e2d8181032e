/*
 * Subtype of CodeTextTable that adds no methods, so proxies can be recognised by their type.
 */
package bralabex.data.codetext;

public interface CodeTextTableProxy extends CodeTextTable {

}
