#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plugin for: unpacks the support-library AARs
# (their classes go on the class path through target/classes and target/test-classes), then
# compiles the app's resources with Debian's aapt into R.java and a packaged resource file that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$1"
T=target
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # aar, class output folder
	local d="$T/aar-unpacked/$(basename "$1" .aar)"
	if [ ! -d "$d" ]; then
		mkdir -p "$d" && unzip -q -o "$1" -d "$d"
	fi
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qq -o "$j" -d "$2"
	done
	true
}
res=() pkgs=()
for a in "$T"/aar/main/*.aar; do
	unpack "$a" "$T/classes"
	d="$T/aar-unpacked/$(basename "$a" .aar)"
	[ -d "$d/res" ] && res+=(-S "$d/res")
	if [ -s "$d/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
for a in "$T"/aar/test/*.aar; do
	[ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.meldanor
PROPS
