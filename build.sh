#!/usr/bin/env bash
# Builds everything and runs the tests: the client, then the stand-in servers in stubs/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B --no-transfer-progress install
mvn -B --no-transfer-progress -f stubs/pom.xml verify
