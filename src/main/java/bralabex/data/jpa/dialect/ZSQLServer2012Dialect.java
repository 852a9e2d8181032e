/*
 * Extends Hibernate's SQL Server 2012 dialect so NVARCHAR columns become nvarchar(n) up to
 * ZDataUtils.MAX_LENGTH_SQLSERVER_N_TYPE, e.g. length 120 gives nvarchar(120). NVARCHAR results
 * read back as String.
 */
package bralabex.data.jpa.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2012Dialect;
import org.hibernate.type.StandardBasicTypes;

import bralabex.data.util.ZDataUtils;

/**
 * @see SQLServer2012Dialect
 */
public class ZSQLServer2012Dialect extends SQLServer2012Dialect {
	
	public ZSQLServer2012Dialect() {
		super();
		registerColumnType(Types.NVARCHAR, "nvarchar(50)");		
		registerColumnType(Types.NVARCHAR, ZDataUtils.MAX_LENGTH_SQLSERVER_N_TYPE, "nvarchar($l)");

		registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
	}
	
}
