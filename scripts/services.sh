#!/usr/bin/env bash
# Starts the local services the engine uses: Redis (state) and MariaDB (DSL sql: variants).
set -eu
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save ""

# MariaDB: the database and user named in conf/mysql.properties, on 127.0.0.1:3306
conf="$(dirname "$0")/../conf/mysql.properties"
prop() { sed -n "s/^$1=//p" "$conf"; }
db="$(prop mysql.url | sed 's|.*/||; s|?.*||')" user="$(prop mysql.user)" password="$(prop mysql.password)"
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null 2>&1
  mkdir -p /run/mysqld && chown mysql /run/mysqld
  setsid mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 < /dev/null &
  for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1', '$user'@'localhost';
SQL
