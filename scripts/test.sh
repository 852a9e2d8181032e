#!/usr/bin/env bash
# Builds the library and runs its tests on real MariaDB and Redis servers from Debian's packages:
# installs them when missing, starts them when they are not running, then runs `mvn test`.
set -euo pipefail
cd "$(dirname "$0")/.."

need=()
command -v mariadbd >/dev/null 2>&1 || need+=(mariadb-server mariadb-client)
command -v redis-server >/dev/null 2>&1 || need+=(redis-server)
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
	for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save "" --appendonly no --daemonize yes >/dev/null

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS bralabex_test;
CREATE DATABASE IF NOT EXISTS bralabex_test1;
CREATE DATABASE IF NOT EXISTS bralabex_test2;
CREATE USER IF NOT EXISTS 'bralabex'@'localhost' IDENTIFIED BY 'bralabex';
CREATE USER IF NOT EXISTS 'bralabex'@'127.0.0.1' IDENTIFIED BY 'bralabex';
GRANT ALL ON `bralabex\_test%`.* TO 'bralabex'@'localhost';
GRANT ALL ON `bralabex\_test%`.* TO 'bralabex'@'127.0.0.1';
SQL

mvn -B test
