/*
 * Extends Hibernate's SQL Server 2005 dialect so NVARCHAR columns become nvarchar(n) up to
 * ZDataUtils.MAX_LENGTH_SQLSERVER_N_TYPE, e.g. length 120 gives nvarchar(120). NVARCHAR results
 * read back as String.
 */
package bralabex.data.jpa.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.type.StandardBasicTypes;

import bralabex.data.util.ZDataUtils;

/**
 * @see SQLServer2005Dialect
 */
public class ZSQLServer2005Dialect extends SQLServer2005Dialect {
	
	public ZSQLServer2005Dialect() {
		super();
		registerColumnType(Types.NVARCHAR, "nvarchar(50)");		
		registerColumnType(Types.NVARCHAR, ZDataUtils.MAX_LENGTH_SQLSERVER_N_TYPE, "nvarchar($l)");

		registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
	}
	
}
