#!/usr/bin/env bash
# Builds the project when needed and prints the run-time class path (classes + Maven dependencies).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ] || [ ! -d target/classes ]; then
  mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
echo "$PWD/target/classes:$(cat target/classpath.txt)"
