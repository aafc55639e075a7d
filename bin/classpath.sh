#!/usr/bin/env bash
# Builds the project when needed (no build yet, or sources newer than the last) and prints the run-time class path (classes + Maven dependencies).
# With --jvm-options it prints the JVM options the programs need instead: the packages that XStream and
# commons-lang's reflective toString open on Java 17, and the export of sun.swing that jide-oss's painters use.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${1:-}" = --jvm-options ]; then
  for p in java.base/java.lang java.base/java.util java.base/java.lang.reflect java.base/java.text java.desktop/java.awt java.desktop/java.awt.font; do
    printf -- '--add-opens %s=ALL-UNNAMED ' "$p"
  done
  printf -- '--add-exports java.desktop/sun.swing=ALL-UNNAMED '
  exit 0
fi
if [ ! -f target/classpath.txt ] || [ ! -d target/classes ] || [ -n "$(find pom.xml src/main stubs -newer target/classpath.txt -print -quit)" ]; then
  mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
  touch target/classpath.txt
fi
echo "$PWD/target/classes:$(cat target/classpath.txt)"
