#!/usr/bin/env bash
# Compiles every source file, those on the pom's exclusion list included (profile "all"), and prints
# the number of compiler errors per file (Kotlin first; javac runs only once Kotlin compiles).
cd "$(dirname "$0")/.."
mvn -B -Pall -DskipTests compile > target/compile-all.log 2>&1
grep -oE '^\[ERROR\] (file://)?/[^:]+\.(kt|java)' target/compile-all.log | sed -E 's#^\[ERROR\] (file://)?##; s#.*/main-src/##' |
    sort | uniq -c | sort -rn
echo "full log: target/compile-all.log"
