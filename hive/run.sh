#!/bin/bash
# Runs an HQL script in Hive 4.0.1 (its own CliDriver), locally, after hive/functions.hql:
#   hive/run.sh <script.hql>
# Paths inside the scripts are relative to the project root. Hive's jars (~400 MB) come from Maven Central on the
# first run; the metastore (embedded Derby) and the warehouse live in hive/work/. One run at a time.
set -e
[ $# -eq 1 ] || { echo "usage: hive/run.sh <script.hql>" >&2; exit 2; }
script=$(realpath "$1")
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"

# the project's Hive jar, rebuilt when a source is newer
jar=target/pflow-1.0-hive.jar
if [ ! -f $jar ] || [ -n "$(find src pom.xml -newer $jar -print -quit)" ]; then
	mvn -q -B package -DskipTests >&2
fi
# Hive's class path
if [ ! -f hive/target/classpath.txt ] || [ hive/pom.xml -nt hive/target/classpath.txt ]; then
	mvn -q -B -f hive/pom.xml generate-resources >&2
fi

work=$root/hive/work
mkdir -p "$work"
opens=
for p in java.lang java.lang.reflect java.lang.invoke java.util java.util.concurrent java.util.concurrent.atomic \
		java.util.regex java.io java.nio sun.nio.ch java.net java.time java.math java.text sun.util.calendar; do
	opens="$opens --add-opens=java.base/$p=ALL-UNNAMED"
done
opens="$opens --add-opens=java.sql/java.sql=ALL-UNNAMED"

exec java $opens -Duser.language=en -Duser.country=US -Dpflow.hive.work="$work" \
	-Dderby.stream.error.file="$work/derby.log" \
	-cp "$root/hive:$(cat hive/target/classpath.txt)" \
	org.apache.hadoop.hive.cli.CliDriver --hiveconf hive.log4j.file="$root/hive/log4j2.properties" -i hive/functions.hql -f "$script"
