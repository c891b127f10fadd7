#!/usr/bin/env bash
# Starts the app: the backend stand-in on 80/443, then IntroActivity in Robolectric (AppStart),
# which prints the screens, dialogs, toasts and the URL the WebView loads.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/backend/BackendServer.java &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
for i in $(seq 1 60); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.5; done
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
