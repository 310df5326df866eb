#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied, puts their classes on the class path
# (target/classes for main, target/test-classes for test-only AARs), and runs Debian's aapt over
# the app's and the libraries' resources: R.java with final ids (app and library packages) and
# the resources package that Robolectric loads (see src/test/resources/com/android/tools).
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
res_args=() packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for kind in main test; do
	out=$target/classes; [ "$kind" = test ] && out=$target/test-classes
	for aar in "$target/aar-files/$kind"/*.aar; do
		[ -e "$aar" ] || continue
		dir=$target/aars/$(basename "$aar" .aar)
		rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
		done
		if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
			res_args+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
	done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
	-I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
	-F "$target/resources.ap_"
