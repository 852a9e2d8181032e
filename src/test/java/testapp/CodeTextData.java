/*
 * Seeds the code tables the tests read, through native SQL on a CommonService; call it before any
 * test that looks up codes. MariaDB's create or replace drops the earlier contents, so calling it
 * again restores the same rows.
 */
package testapp;

import bralabex.data.service.CommonService;

/** Code tables the tests read: the all-in-one table and two tables of their own. */
public final class CodeTextData {
	private CodeTextData() {
	}

	public static void create(CommonService service) {
		// One table holds several small code sets, told apart by category; Customer's sex code
		// reads the 'sex' rows.
		service.updateBySQL("create or replace table bm_allInOne (category varchar(20), code varchar(20), text varchar(50))");
		service.updateBySQL("insert into bm_allInOne values ('sex', '1', '男'), ('sex', '2', '女'), ('color', 'r', 'red')");
		// Codes grow by 2 characters per level, for example 11, 1101, 110101.
		service.updateBySQL("create or replace table t_region (id varchar(10), code varchar(10), text varchar(50))");
		service.updateBySQL("insert into t_region values ('r11', '11', '北京'), ('r1101', '1101', '北京市辖区'),"
				+ " ('r110101', '110101', '东城区'), ('r110102', '110102', '西城区'), ('r12', '12', '天津'),"
				+ " ('r1201', '1201', '天津市辖区'), ('r120101', '120101', '和平区')");
		service.updateBySQL("create or replace table t_division (code varchar(15), text varchar(50))");
		service.updateBySQL("insert into t_division values ('110000000000000', '北京'), ('110100000000000', '北京市辖区'),"
				+ " ('110101000000000', '东城区'), ('120000000000000', '天津'), ('120100000000000', '天津市辖区')");
	}
}
