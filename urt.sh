#!/bin/sh
# Starts the URT application: ./urt.sh [-T | -M | -H]
# URT_PROPERTIES names another settings file (default: urt.properties beside this script);
# JAVA_OPTS passes options to the JVM. Build first with: mvn -B package
URT_HOME=$(cd "$(dirname "$0")" && pwd)
URT_PROPERTIES=${URT_PROPERTIES:-$URT_HOME/urt.properties}
case "$URT_PROPERTIES" in
	/*) ;;
	*) URT_PROPERTIES=$(pwd)/$URT_PROPERTIES ;;
esac
cd "$URT_HOME" || exit 1
exec java $JAVA_OPTS -cp "$URT_HOME/target/urt.jar:$URT_HOME/target/lib/*" \
	-Durt.home="$URT_HOME" -Durt.properties.file.path="$URT_PROPERTIES" \
	com.lanveto.licensingUsage.client.URTApplication "$@"
