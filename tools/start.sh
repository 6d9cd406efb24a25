#!/usr/bin/env bash
# The README's start: builds, then starts the app on the stand-in device (stubs/device/.../Device.java),
# which reads plugin calls on standard input, one a line, and prints each answer.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.zensalix.device.Device
