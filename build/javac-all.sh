#!/usr/bin/env bash
# Dev helper, not part of the Maven build (run `mvn -q generate-sources` once first for the class path
# in /tmp/cp.txt and R). Compiles the main sources whose path matches REGEX (default: all), with stubs/
# and R, into a private temp folder; errors go to stdout. With test files after the regex, compiles
# those tests too and runs the *Test ones with JUnit under Robolectric (settings as in the pom).
#   build/javac-all.sh                                   # whole tree, errors only
#   build/javac-all.sh 'sprintdrive/(models|db)/' src/test/java/com/x/FooTest.java
cd "$(dirname "$0")/.."
REGEX=${1:-.}; shift
[ -s /tmp/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=/tmp/cp.txt -Dmdep.includeScope=test >/dev/null
CP=$(cat /tmp/cp.txt):$PWD/target/classes
OUT=$(mktemp -d /tmp/dev-XXXXXX)
{ find src/main/java -name '*.java' ! -name 'SprintDriveAPIWrapper_bak.java' | grep -E "$REGEX"
  find stubs target/generated-sources/r -name '*.java'; } > $OUT/srcs
mkdir -p $OUT/classes $OUT/test-classes/com/android/tools
javac -nowarn -proc:none -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 100000 -cp "$CP" -d $OUT/classes @$OUT/srcs 2>&1 | grep -v "^warning: \[options\]\|^Note: \|^1 warning\|^3 warnings"
[ -n "$(find $OUT/classes -name '*.class' -print -quit)" ] || { echo "javac: no classes written"; exit 1; }
[ $# -gt 0 ] || exit 0
(cd stubs && find . -name '*.json' -exec cp --parents {} $OUT/classes \;)
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 1000 -cp "$OUT/classes:$CP" -d $OUT/test-classes "$@" 2>&1 || exit 1
cp src/test/resources/robolectric.properties $OUT/test-classes/
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lantetor.sprintdrive\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/sprintdrive.ap_" > $OUT/test-classes/com/android/tools/test_config.properties
classes=$(for f in "$@"; do case "$f" in *Test.java) echo "$f" | sed 's|^src/test/java/||;s|\.java$||;s|/|.|g';; esac; done)
# java.vm.name can only be set from inside the JVM, as surefire does: a small launcher sets it.
echo 'public class RunTests { public static void main(String[] a) { System.setProperty("java.vm.name", "Dalvik"); org.junit.runner.JUnitCore.main(a); } }' > $OUT/RunTests.java
javac -nowarn -cp "$CP" -d $OUT/test-classes $OUT/RunTests.java
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dsprintdrive.pusherHost=127.0.0.1 -Dsprintdrive.licenseUrl=127.0.0.1:9 -cp "$OUT/test-classes:$OUT/classes:$CP" RunTests $classes
