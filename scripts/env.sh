# Sourced by test.sh and start.sh: installs what a new machine lacks and makes sure Maven runs on Java 17+
# (Robolectric 4.18.1 runs SDK 35 on Java 17, the machine's default; only SDK 36+ would need Java 21).
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update && apt-get install -y aapt android-framework-res
fi
java17() { "$1" -version 2>&1 | grep -qE 'version "(1[7-9]|[2-9][0-9])'; }
if ! java17 "${JAVA_HOME:+$JAVA_HOME/bin/}java"; then
    for jdk in /usr/lib/jvm/*/; do
        if java17 "${jdk}bin/java"; then export JAVA_HOME=${jdk%/}; fi
    done
    export PATH="$JAVA_HOME/bin:$PATH"
fi
