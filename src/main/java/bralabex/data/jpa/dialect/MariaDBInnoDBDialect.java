/*
 * Adjusts Hibernate's MySQL 5 InnoDB dialect: INTEGER columns become int, and NVARCHAR columns up
 * to length 4000 become varchar(n), e.g. length 200 gives varchar(200). It also adds a BITAND
 * function, and NVARCHAR results read back as String.
 */
package bralabex.data.jpa.dialect;

import java.sql.Types;

import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.type.StandardBasicTypes;

import bralabex.data.jpa.dialect.support.MySQLBitAndSQLFunction;

public class MariaDBInnoDBDialect  extends MySQL5InnoDBDialect {

	public MariaDBInnoDBDialect(){
		super();
		registerColumnType(Types.INTEGER, "int");
		registerColumnType(Types.NVARCHAR, "varchar(50)");
		registerColumnType(Types.NVARCHAR, 4000L, "varchar($l)" );
		// Bitwise AND (number&number) operation
		registerFunction("BITAND", new MySQLBitAndSQLFunction());
		registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
	}

}
