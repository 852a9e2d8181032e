package bralabex.data.domain;

import org.springframework.data.domain.Persistable;

/**
 * 具备 BTM ID 的实体。
 * 
 * @see UuidEntity#getRealityId()
 */
public interface BtmAware extends Persistable<String> {

	/**
	 * This property name matches getBtm. UuidEntity fills the value with a new id on persist when
	 * it is null.
	 */
	public static final String BTM = "btm";

	String getBtm();

	void setBtm(String btmId);

}
