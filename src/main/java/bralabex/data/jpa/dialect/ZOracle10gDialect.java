/*
 * Adjusts Hibernate's Oracle 10g dialect for N-types. NVARCHAR up to
 * ZDataUtils.MAX_LENGTH_ORACLE_N_TYPE becomes nvarchar2(n), NCLOB becomes nclob, and both read
 * back as String. VARCHAR up to 4000 is mapped to varchar2(n), e.g. length 100 gives
 * varchar2(100).
 */
package bralabex.data.jpa.dialect;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.type.StandardBasicTypes;

import bralabex.data.util.ZDataUtils;

public class ZOracle10gDialect extends Oracle10gDialect {

	//使用nvarchar2，用于保存Unicode字符
	public ZOracle10gDialect() {
		super();
		registerColumnType(Types.NVARCHAR, ZDataUtils.MAX_LENGTH_ORACLE_N_TYPE, "nvarchar2($l)");
		registerColumnType(Types.NVARCHAR, "nvarchar2(50)");
		registerColumnType(Types.NCLOB, "nclob");

		registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
		registerHibernateType(Types.NCLOB, StandardBasicTypes.STRING.getName());
	}
	
	@Override
	protected void registerCharacterTypeMappings() {
		// The inherited character mappings are registered first; this entry is then added to them.
		super.registerCharacterTypeMappings();
		//使用varchar2，用于保存非Unicode字符
		//默认最大4000长度
		registerColumnType( Types.VARCHAR, 4000L, "varchar2($l)" );
	}
	
}
