/*
 * Property info for plain leaves; adds nothing to the base class.
 */
package bralabex.data.domain.support;

public class SimplePropertyInfo extends AbstractPropertyInfo {
	public SimplePropertyInfo(RefPath path) {
		super(path);
	}
}
